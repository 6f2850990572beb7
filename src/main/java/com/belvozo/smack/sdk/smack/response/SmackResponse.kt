package com.belvozo.smack.sdk.smack.response

import com.belvozo.smack.sdk.nfc.communication.toShortHexString
import com.belvozo.smack.sdk.smack.command.SmackByteArrayExtensions.getReturnCode
import com.belvozo.smack.sdk.smack.command.SmackByteArrayExtensions.getSmackResponseWord
import com.belvozo.smack.sdk.smack.request.SmackCommand

/**
 * The return code by which the SmAcK acknowledges a command.
 */
enum class SmackCommandResponse(val value: Byte, val relatedSmackCommand: SmackCommand) {
    /**
     * Each acknowledgement is its command's value with 0x80 added; for example, READ_WORD 0x02
     * gives 0x82.
     */
    START_ACK(0x81.toByte(), SmackCommand.START),
    READ_WORD_ACK(0x82.toByte(), SmackCommand.READ_WORD),
    WRITE_WORD_ACK(0x83.toByte(), SmackCommand.WRITE_WORD),
    MAILBOX_MESSAGE_VALID_ACK(0x84.toByte(), SmackCommand.MAILBOX_MESSAGE_VALID),
}

/**
 * A SmAcK answer: the return code, then a word where the command has one.
 */
class SmackResponse(val returnCode: Byte, val word: ByteArray?) {
    /**
     * Null for any return code that is not an acknowledgement.
     */
    val commandResponse: SmackCommandResponse?
        get() = SmackCommandResponse.values().firstOrNull { it.value == returnCode }

    /**
     * %02x prints a negative byte as two hex digits, so 0x84 shows as 84.
     */
    override fun toString() = "SmackResponse(returnCode=${String.format("%02x", returnCode)}, word=${word?.toShortHexString()})"

    companion object {
        fun fromByteArray(bytes: ByteArray) = SmackResponse(bytes.getReturnCode(), bytes.getSmackResponseWord())
    }
}

/**
 * What the SmAcK says of a mailbox message, in the first byte of its answer's word.
 */
enum class MailboxMessageValidReturnCode(val value: Byte) {
    SUCCESS(0x00),
    INVALID_MESSAGE(0x01),
    UNKNOWN(0xFF.toByte());

    companion object {
        /**
         * UNKNOWN is never matched by value, so a 0xFF byte and a missing word both give UNKNOWN.
         */
        fun fromResponse(response: SmackResponse) =
            values().firstOrNull { it != UNKNOWN && it.value == response.word?.firstOrNull() } ?: UNKNOWN
    }
}
