package com.belvozo.smack.sdk.mailbox

import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.toHalfWord

/**
 * The SmAcK's mailbox: [sizeWords] words from word address [startAddress].
 */
data class SmackMailbox(val startAddress: UShort, val sizeWords: Int) {
    /**
     * Example: index 2 from 0x0400 gives 0x0402, sent as the bytes 04 02.
     */
    fun wordAddress(index: Int): ByteArray = (startAddress + index.toUInt()).toUShort().toHalfWord()
}
