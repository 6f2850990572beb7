/*
 * Extension functions that encode a string's bytes as unwrapped Base64 text and decode hex or
 * Base64 text back into bytes.
 */
package com.calrifen.util

import android.util.Base64

object StringExtensions {

    fun String.toBase64(): String {
        return Base64.encode(toByteArray(), Base64.NO_WRAP).toString(Charsets.UTF_8)
    }

    fun String.hexStringToByteArray(): ByteArray {
        val bytes = ByteArray(length / 2)
        for (index in indices step 2) {
            // Each digit pair makes one byte, high digit shifted four bits: "A5" gives 10 shl 4 +
            // 5 = 165, stored as -91.
            bytes[index / 2] = ((Character.digit(this[index], 16) shl 4) + Character.digit(this[index + 1], 16)).toByte()
        }

        return bytes
    }

    fun String.base64ToByteArray(): ByteArray {
        return Base64.decode(this, Base64.DEFAULT)
    }
}
