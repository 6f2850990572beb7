package com.belvozo.smack.sdk.smack.command

import com.belvozo.smack.sdk.smack.exception.ProtocolException

object SmackByteArrayExtensions {

    private const val RESPONSE_WORD_START_INDEX = 1

    fun ByteArray.getReturnCode(): Byte {
        // An empty response has no return code, so this throws instead of returning null.
        return firstOrNull() ?: throw ProtocolException("Can't get return code from empty byte array.")
    }

    /**
     * Returns the four bytes following the return code, or null if the array is too short.
     */
    fun ByteArray.getSmackResponseWord(): ByteArray? {
        // Needs the return code plus four bytes, so at least five bytes; extra trailing bytes are
        // ignored.
        return if (this.size > 4) {
            this.copyOfRange(
                RESPONSE_WORD_START_INDEX,
                5
            )
        } else {
            null
        }
    }
}
