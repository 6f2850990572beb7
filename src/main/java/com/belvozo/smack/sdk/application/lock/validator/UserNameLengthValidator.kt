package com.belvozo.smack.sdk.application.lock.validator

import com.belvozo.smack.sdk.mailbox.validator.DataSizeValidator

/**
 * The limit applies to the UTF-8 encoding of the name, so each non-ASCII character uses two to
 * four bytes of the 40.
 */
class UserNameLengthValidator : DataSizeValidator(MAX_USER_NAME_DATA_SIZE_BYTES.toInt()) {
    fun isValid(userName: String) = isValid(with(StringUserNameExtensions) { userName.userNameToByteArray() })
    companion object {
        const val MAX_USER_NAME_DATA_SIZE_BYTES: Short = 40
    }
}
