/*
 * Converts password strings to US-ASCII bytes, used for both the length check and key derivation.
 */
package com.belvozo.smack.sdk.application.lock.key

import kotlin.text.Charsets

internal object StringPasswordExtensions {
    private val PASSWORD_CHARSET = Charsets.US_ASCII

    fun String.passwordToByteArray(): ByteArray = toByteArray(PASSWORD_CHARSET)
}
