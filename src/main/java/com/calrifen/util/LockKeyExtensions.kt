package com.calrifen.util

import com.belvozo.smack.sdk.application.lock.key.LockKey

object LockKeyExtensions {

    fun LockKey.toHexString(): String {
        val sb = StringBuilder()
        var index : Int
        // Each byte becomes two uppercase digits, so the output is twice the input length.
        for (octet in byteArray) {
            // Bitwise AND of <val> and 0xF0 (11110000) ... <val> AND 0xF0 means to take only the
            // first 4 binary digits of <val>, all others become 0
            // i.e 11010011 AND 11110000 is equal to 11010000
            index = (0xFF and octet.toInt()) ushr 4
            sb.append("0123456789ABCDEF"[index])
            // Bitwise AND of <val> and 0x0F (00001111) ... <val> AND 0x0F means to take only the
            // last 4 binary digits of <val>, all others become 0
            // i.e 11010011 AND 00001111 is equal to 00000011
            index = 0x0F and octet.toInt()
            sb.append("0123456789ABCDEF"[index])
        }
        return sb.toString()
    }
}
