package com.belvozo.smack.sdk.mailbox.response

import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions

/**
 * Contains fields of a response header presented by a Payload (Header, Data)
 *
 * @property word Raw [SmackResponse]
 */
class DataPointHeaderResponse(val word: ByteArray) {
    /**
     * Needs at least 4 bytes. Byte 0 is not read. As a signed Byte, a size above 127 reads as
     * negative.
     */
    val dataSize: Byte = word[1]
    val dataPointValue: UShort = with(ByteArrayWordExtensions) {
        byteArrayOf(word[2], word[3]).halfWordToUShort()
    }
}
