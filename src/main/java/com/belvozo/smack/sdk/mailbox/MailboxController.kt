package com.belvozo.smack.sdk.mailbox

import com.belvozo.smack.sdk.cryptography.Cryptography
import com.belvozo.smack.sdk.mailbox.exception.HeaderValidationException
import com.belvozo.smack.sdk.mailbox.exception.MailboxMessageValidResponseException
import com.belvozo.smack.sdk.mailbox.exception.WrongKeyException
import com.belvozo.smack.sdk.mailbox.request.DataPointRequest
import com.belvozo.smack.sdk.mailbox.request.transformer.CallAppFunctionRequestsTransformer
import com.belvozo.smack.sdk.mailbox.request.transformer.DataPointRequestsTransformer
import com.belvozo.smack.sdk.mailbox.request.transformer.MailboxWordIndex
import com.belvozo.smack.sdk.mailbox.response.DataPointHeaderResponse
import com.belvozo.smack.sdk.mailbox.response.HeaderResponse
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.WORD_SIZE_BYTES
import com.belvozo.smack.sdk.smack.SmackApi
import com.belvozo.smack.sdk.smack.SmackClient
import com.belvozo.smack.sdk.smack.exception.ProtocolException
import com.belvozo.smack.sdk.smack.request.MailboxMessageValidRequest
import com.belvozo.smack.sdk.smack.request.SmackCommand
import com.belvozo.smack.sdk.smack.request.SmackRequest
import com.belvozo.smack.sdk.smack.request.WriteWordSmackRequest
import com.belvozo.smack.sdk.smack.response.MailboxMessageValidReturnCode
import com.belvozo.smack.sdk.smack.response.SmackResponse

/**
 * Moves mailbox messages between the SDK and the SmAcK: a message is written word by word, then
 * marked valid; the SmAcK answers in the same words (header at word 1, payload from word 2).
 */
internal class MailboxController(
    private val smackClient: SmackClient,
    private val smackApi: SmackApi,
) {
    /**
     * Always the fixed 64 words from word address 0x0400; nothing is read from the tag.
     */
    fun getMailbox() = SmackMailbox(MAILBOX_START_ADDRESS, MAILBOX_SIZE_WORDS)

    /**
     * A READ_WORD answer without a word is a protocol error, never an empty word.
     */
    suspend fun readWord(mailbox: SmackMailbox, index: Int): ByteArray =
        smackApi.sendRequest(SmackRequest(SmackCommand.READ_WORD, mailbox.wordAddress(index))).word
            ?: throw ProtocolException("No word returned for mailbox word $index.")

    suspend fun writeWord(mailbox: SmackMailbox, word: ByteArray, index: Int): SmackResponse =
        smackApi.sendRequest(WriteWordSmackRequest(mailbox.wordAddress(index), word))

    /**
     * Message valid is sent only after all word requests return; a throw leaves the message
     * unmarked.
     */
    suspend fun processDataPointRequests(transformer: DataPointRequestsTransformer): List<SmackResponse> =
        smackApi.sendRequests(transformer.requests).also { sendMailboxMessageValidCommand() }

    suspend fun callAppFunction(mailbox: SmackMailbox, index: Byte, data: ByteArray): List<SmackResponse> =
        smackApi.sendRequests(CallAppFunctionRequestsTransformer(mailbox, index, data).callAppFunctionRequests)
            .also { sendMailboxMessageValidCommand() }

    suspend fun sendMailboxMessageValidCommand(): SmackResponse {
        val response = smackApi.sendRequest(MailboxMessageValidRequest())
        // Any code but SUCCESS throws, including UNKNOWN for an answer without a word.
        if (MailboxMessageValidReturnCode.fromResponse(response) != MailboxMessageValidReturnCode.SUCCESS) {
            throw MailboxMessageValidResponseException(response)
        }
        return response
    }

    suspend fun readHeader(mailbox: SmackMailbox) = HeaderResponse(readWord(mailbox, MailboxWordIndex.HEADER_WORD_INDEX))

    /**
     * Throws [WrongKeyException] where the flags say the key did not decrypt the request, else
     * [HeaderValidationException] for an error flag or a header that is no response.
     */
    fun validateHeaderResponseOrThrow(response: HeaderResponse) {
        val flags = HeaderFlag.findMatching(response.flags)
        // Accepted only with RESPONSE set and no error flag; a header of 0 fails as no response.
        if (flags.none { it in HeaderFlag.ERRORS } && HeaderFlag.RESPONSE in flags) return
        val exception = HeaderValidationException("Invalid response header.", response.flags)
        // Logged before the throw, so the flags are recorded whichever exception results.
        smackClient.nfcLogger.logError("Mailbox header flags: $flags")
        throw if (exception.shouldBeHandledAsWrongKeyException) WrongKeyException(exception) else exception
    }

    /**
     * Reads the response payload (seed, data point word, data), decrypts it with [key] where one
     * is given and returns the data.
     */
    suspend fun readDataPointData(
        mailbox: SmackMailbox,
        header: HeaderResponse,
        dataPointRequest: DataPointRequest,
        key: ByteArray?,
    ): ByteArray {
        var payload = byteArrayOf()
        // dataSize is in bytes. For example, 24 bytes means 6 words are read, from the seed word
        // onward.
        for (index in 0 until header.dataSize.toInt() / WORD_SIZE_BYTES) {
            payload += readWord(mailbox, MailboxWordIndex.ENCRYPTION_SEED_WORD_INDEX + index)
        }
        if (key != null) payload = Cryptography.decryptFromXORed16ByteBlocks(payload, key)
        // Byte offset of the data in the payload; the word just before it is the data point
        // header.
        val dataStart = (MailboxWordIndex.DATA_WORD_INDEX - MailboxWordIndex.ENCRYPTION_SEED_WORD_INDEX) * WORD_SIZE_BYTES
        val dataPointHeader = DataPointHeaderResponse(payload.copyOfRange(dataStart - WORD_SIZE_BYTES, dataStart))
        // Data for another data point belongs to another request, so this throws instead of
        // returning it.
        if (dataPointHeader.dataPointValue != dataPointRequest.dataPoint.value) {
            throw ProtocolException("Response for data point ${dataPointHeader.dataPointValue}, expected ${dataPointRequest.dataPoint.value}.")
        }
        // The size byte is read unsigned, so 0xC8 is 200. A size past the payload end makes
        // copyOfRange throw.
        return payload.copyOfRange(dataStart, dataStart + (dataPointHeader.dataSize.toInt() and 0xff))
    }

    companion object {
        const val MAILBOX_START_ADDRESS: UShort = 0x0400u
        const val MAILBOX_SIZE_WORDS = 64
    }
}
