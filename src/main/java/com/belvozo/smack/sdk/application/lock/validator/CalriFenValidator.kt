package com.belvozo.smack.sdk.application.lock.validator

import com.belvozo.smack.sdk.application.lock.Lock
import com.belvozo.smack.sdk.application.lock.exception.LockIdValidationException

class CalriFenValidator {
    /**
     * Throw [IllegalArgumentException] if the validation of the user name fails.
     */
    fun validateUserNameOrThrow(userName: String) {
        // The limit is measured on the UTF-8 encoded bytes, not on the character count.
        val userNameValidator = UserNameLengthValidator()
        if (!userNameValidator.isValid(userName)) {
            // The byte size is recomputed here only so the error message can report it.
            val userNameSize = userName.run {
                with(StringUserNameExtensions) { userNameToByteArray() }
            }.size
            throw IllegalArgumentException(
                "The user name data size must be <= ${UserNameLengthValidator.MAX_USER_NAME_DATA_SIZE_BYTES} " +
                    "but was $userNameSize.",
            )
        }
    }

    /**
     * Throw [LockIdValidationException] if the lockId is not valid for the given [Lock].
     */
    fun validateLockIdOrThrow(lock: Lock, lockId: Long) {
        // Only an exact match with the lock's own id passes; any other value throws.
        if (lock.lockId != lockId) throw LockIdValidationException(lock, lockId)
    }
}
