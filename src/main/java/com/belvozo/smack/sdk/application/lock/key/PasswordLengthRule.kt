package com.belvozo.smack.sdk.application.lock.key

import com.belvozo.smack.sdk.application.lock.key.StringPasswordExtensions.passwordToByteArray

class PasswordLengthRule {
    /**
     * Validates a password length.
     * @param password is a string, which should have a maximum size in bytes.
     * @return true if the password has a valid length or else, false.
     */
    fun isValid(password: String): Boolean =
        password.passwordToByteArray().size <= MAXIMUM_PASSWORD_SIZE_BYTES

    companion object {
        const val MAXIMUM_PASSWORD_SIZE_BYTES = 16
    }
}
