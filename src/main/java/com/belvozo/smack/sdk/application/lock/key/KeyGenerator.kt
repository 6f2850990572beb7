package com.belvozo.smack.sdk.application.lock.key

import com.belvozo.smack.sdk.application.lock.key.StringPasswordExtensions.passwordToByteArray
import com.belvozo.smack.sdk.cryptography.Cryptography
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.fill16ByteBlockWithZeroPadding
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.toDoubleWord

object KeyGenerator {
    /**
     * Generates a key based on a given password.
     * @param lockId only the last 4 bytes of a lock id are used for key calculation.
     * @param password the password string must have a maximum length of 16 characters.
     * @return the actual lock key.
     */
    fun generateKey(lockId: Long, password: String): LockKey {
        validatePasswordOrThrow(password)
        val passwordLockKey = LockKey(
            byteArray = password.passwordToByteArray().fill16ByteBlockWithZeroPadding(),
        )
        return LockKey(
            byteArray = Cryptography.encrypt16Byte(
                plain = createLockId16ByteBlock(lockId),
                key = passwordLockKey.byteArray
            ),
        )
    }

    private fun createLockId16ByteBlock(lockId: Long) = lockId.toDoubleWord().let { it + it }

    private fun validatePasswordOrThrow(password: String) {
        if (!PasswordLengthRule().isValid(password)) {
            throw IllegalArgumentException("The given password is too long (${password.passwordToByteArray().size} bytes). The maximum length is 16 bytes.")
        }
    }
}
