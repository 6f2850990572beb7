/*
 * Converts a user name to UTF-8 bytes, the form whose size is length-checked.
 */
package com.belvozo.smack.sdk.application.lock.validator

import java.nio.charset.Charset

object StringUserNameExtensions {
    private val USER_NAME_CHARSET: Charset = Charsets.UTF_8
    fun String.userNameToByteArray(): ByteArray = toByteArray(USER_NAME_CHARSET)
}
