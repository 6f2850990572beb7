package com.belvozo.smack.sdk.mailbox.response

import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions

/**
 * Contains fields of a response header presented by a Payload (Header, Data)
 *
 * @property word Raw [SmackResponse]
 */
class HeaderResponse(val word: ByteArray) {

    /**
     * Needs at least 4 bytes. Bytes 0-1 hold the size and bytes 2-3 the flags, and
     * halfWordToUShort defines their byte order.
     */
    val dataSize: UShort = with(ByteArrayWordExtensions) {
        byteArrayOf(word[0], word[1]).halfWordToUShort()
    }
    val flags: UShort = with(ByteArrayWordExtensions) {
        byteArrayOf(word[2], word[3]).halfWordToUShort()
    }

}
