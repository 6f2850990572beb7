package com.belvozo.smack.sdk.smack.request

import com.belvozo.smack.sdk.mailbox.SmackMailbox
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.sliceWordsPadded

/**
 * The commands a SmAcK understands; [value] is the first byte of a request.
 */
enum class SmackCommand(val value: Byte) {
    START(0x01),
    READ_WORD(0x02),
    WRITE_WORD(0x03),
    MAILBOX_MESSAGE_VALID(0x04),
}

/**
 * One request to the SmAcK: the command byte, then [requestPayload] (a word address and, for
 * writes, the word), zero-padded to [REQUEST_SIZE_BYTES].
 */
open class SmackRequest(val command: SmackCommand, val requestPayload: ByteArray = byteArrayOf()) {
    /**
     * Payloads past 6 bytes are cut. A START request is 01 followed by six zeros.
     */
    fun toPaddedByteArray(): ByteArray = (byteArrayOf(command.value) + requestPayload).copyOf(REQUEST_SIZE_BYTES)

    companion object {
        /** Command (1), word address (2) and word (4). */
        const val REQUEST_SIZE_BYTES = 7
    }
}

/** Enables the SmAcK protocol on a new connection. */
class StartSmackRequest : SmackRequest(SmackCommand.START)

/** Tells the SmAcK that the mailbox holds a complete message to process. */
class MailboxMessageValidRequest : SmackRequest(SmackCommand.MAILBOX_MESSAGE_VALID)

/** Writes one 4-byte [word] at [wordAddress]. */
open class WriteWordSmackRequest(wordAddress: ByteArray, val word: ByteArray) :
    SmackRequest(SmackCommand.WRITE_WORD, wordAddress + word)

/**
 * Word addresses follow one another from startWordIndex, one per 4 bytes of data.
 */
object SmackRequestFactory {
    /** One write request a word of [data], the first at mailbox word [startWordIndex]. */
    fun createWriteWordRequests(mailbox: SmackMailbox, startWordIndex: Int, data: ByteArray): List<WriteWordSmackRequest> {
        val requests = mutableListOf<WriteWordSmackRequest>()
        // Data that is not a multiple of 4 ends in a zero-padded word, so 6 bytes give two
        // requests. Empty data gives none.
        data.sliceWordsPadded { index, word ->
            requests.add(WriteWordSmackRequest(mailbox.wordAddress(startWordIndex + index), word))
        }
        return requests
    }
}
