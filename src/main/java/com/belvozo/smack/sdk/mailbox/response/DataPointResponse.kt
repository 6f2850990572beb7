package com.belvozo.smack.sdk.mailbox.response

import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions

/**
 * Contains fields of a response presented by a Payload (Header, Data)
 *
 * @property word Raw [SmackResponse]
 */
class DataPointResponse(val word: ByteArray) {
    /**
     * Needs at least 8 bytes. Every field sits at a fixed offset, 0 through 7.
     */
    val rc1: Byte = word[0]
    val rc2: Byte = word[1]
    val rc3: Byte = word[2]
    val errorCode: Byte = word[3]
    val status: Byte = word[4]
    val userFlag: Byte = word[5]
    /**
     * The data point is taken from bytes 6 and 7.
     */
    val dataPoint: UShort = with(ByteArrayWordExtensions) {
        byteArrayOf(word[6], word[7]).halfWordToUShort()
    }
}
