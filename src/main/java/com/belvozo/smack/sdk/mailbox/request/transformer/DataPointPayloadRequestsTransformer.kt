package com.belvozo.smack.sdk.mailbox.request.transformer

import com.belvozo.smack.sdk.cryptography.Cryptography
import com.belvozo.smack.sdk.mailbox.SmackMailbox
import com.belvozo.smack.sdk.mailbox.request.DataPointRequest
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.WORD_SIZE_BYTES
import com.belvozo.smack.sdk.smack.request.SmackRequestFactory
import com.belvozo.smack.sdk.smack.request.WriteWordSmackRequest

/**
 * This class is responsible for transforming DataPointRequest + Data into a list of SmackRequest
 *
 * @property mailbox
 * @property dataToWrite
 * @property encryptionKey Additional payload encryption
 * @property encryptionSeedWord
 * @property dataPointRequest
 *
 * Transformation lives in [requests]
 */
class DataPointPayloadRequestsTransformer(
    private val mailbox: SmackMailbox,
    private val dataToWrite: ByteArray?,
    private val encryptionKey: ByteArray?,
    private val encryptionSeedWord: ByteArray,
    private val dataPointRequest: DataPointRequest,
) {
    /**
     * The data payload is calculated by RequestDescriptor.dataToWrite. The rest of the payload
     * (encryption seed & data point) is static. The whole payload can optionally be encrypted if
     * RequestDescriptor.encryptionKey is set.
     *
     * Encryption works on 16 byte blocks
     *
     * @return all SmackRequests which write this transformer's payload
     */
    val requests: List<WriteWordSmackRequest>
        get() = encryptionKey?.let { key ->
            Cryptography.encryptToXORed16ByteBlocks(rawPayloadBytes, key).let { encryptedPayload ->
                SmackRequestFactory.createWriteWordRequests(
                    mailbox,
                    MailboxWordIndex.ENCRYPTION_SEED_WORD_INDEX,
                    encryptedPayload
                )
            }
        } ?: rawPayload

    /**
     * Order must match the word indexes: seed (2), data point (3), then data (4 onward). The
     * encrypted path writes from the seed index, so reordering this list misplaces words.
     */
    private val rawPayload: List<WriteWordSmackRequest>
        get() = listOf(
            encryptionSeedRequest,
            dataPointRequest,
        ) + dataRequests

    /**
     * Concatenates the words in rawPayload order. These bytes are what gets encrypted, so they
     * must cover seed, data point and data exactly.
     */
    private val rawPayloadBytes: ByteArray
        get() = rawPayload.fold(byteArrayOf()) { first, second -> first + second.word }

    /**
     * A null dataToWrite yields no data words, leaving only seed and data point in the payload.
     */
    private val dataRequests: List<WriteWordSmackRequest>
        get() = dataToWrite?.let {
            SmackRequestFactory.createWriteWordRequests(
                mailbox,
                MailboxWordIndex.DATA_WORD_INDEX,
                it
            )
        }.orEmpty()

    private val encryptionSeedRequest: WriteWordSmackRequest
        get() = WriteWordSmackRequest(
            mailbox.wordAddress(MailboxWordIndex.ENCRYPTION_SEED_WORD_INDEX),
            encryptionSeedWord,
        )

    /**
     * Counts the words actually written, after encryption when a key is set, at 4 bytes each. For
     * example, 5 requests give 20. toUShort wraps counts above 65535.
     */
    val payloadSizeBytes: UShort
        get() = (requests.size * WORD_SIZE_BYTES).toUShort()
}
