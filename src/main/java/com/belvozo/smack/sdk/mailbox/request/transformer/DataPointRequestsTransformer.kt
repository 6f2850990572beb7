package com.belvozo.smack.sdk.mailbox.request.transformer

import com.belvozo.smack.sdk.common.RandomByteArrayFactory
import com.belvozo.smack.sdk.mailbox.SmackMailbox
import com.belvozo.smack.sdk.mailbox.request.CallAppFunctionRequest
import com.belvozo.smack.sdk.mailbox.request.DataPointRequest
import com.belvozo.smack.sdk.mailbox.request.HeaderRequest
import com.belvozo.smack.sdk.mailbox.request.descriptor.DataPointRequestDescriptor
import com.belvozo.smack.sdk.mailbox.request.descriptor.DataPointRequestDescriptorHeaderFlagExtension
import com.belvozo.smack.sdk.mailbox.validator.DataPointDataValidator
import com.belvozo.smack.sdk.smack.request.WriteWordSmackRequest

/**
 * Responsible for transforming DataPointRequest + Data into a list of SmackRequest
 *
 * @property mailbox
 * @property requestDescriptor Contains data to write, flags, size, etc. required to transform
 * DataPointRequest into SmackRequests
 *
 * Transformation lives in [requests]
 */
class DataPointRequestsTransformer(
    private val mailbox: SmackMailbox,
    private val requestDescriptor: DataPointRequestDescriptor,
) {
    /**
     * Random word which is used for encryption in [DataPointPayloadRequestsTransformer]
     */
    private val encryptionSeedWord: ByteArray = RandomByteArrayFactory.createWord()

    /**
     * Validation runs at construction, so an invalid descriptor throws before any request is
     * built.
     */
    init {
        DataPointDataValidator().apply {
            validateDataLengthOrThrow(requestDescriptor)
        }
    }

    /**
     * Index 0 at word 0 always precedes the header.
     */
    private val callAppFunctionRequest: CallAppFunctionRequest
        get() = CallAppFunctionRequest(mailbox.wordAddress(MailboxWordIndex.CALL_APP_FUNCTION_WORD_INDEX), 0)

    /**
     * This same request is also written into the payload at word 3.
     */
    val dataPointRequest: DataPointRequest
        get() = DataPointRequest(
            wordAddress = mailbox.wordAddress(MailboxWordIndex.DATA_POINT_WORD_INDEX),
            dataPoint = requestDescriptor.dataPoint,
            dataSize = requestDescriptor.dataLengthToReadOrWrite,
            dataPointAction = requestDescriptor.dataPointAction,
        )

    /**
     * Each access builds a new transformer, but the seed word is fixed per instance. The header
     * size and the payload therefore share one seed.
     */
    private val payloadRequestsTransformer
        get() = DataPointPayloadRequestsTransformer(
            mailbox = mailbox,
            dataToWrite = requestDescriptor.dataToWrite,
            encryptionKey = requestDescriptor.encryptionKey,
            encryptionSeedWord = encryptionSeedWord,
            dataPointRequest = dataPointRequest,
        )

    /**
     * dataSize covers only the payload: seed, data point and data, encrypted if a key is set. The
     * CallApp() and header words are excluded.
     */
    private val headerRequest: HeaderRequest
        get() = HeaderRequest(
            wordAddress = mailbox.wordAddress(MailboxWordIndex.HEADER_WORD_INDEX),
            dataSize = payloadRequestsTransformer.payloadSizeBytes,
            flags = with(DataPointRequestDescriptorHeaderFlagExtension) {
                // The flags come from the descriptor extension and fill the vararg.
                requestDescriptor.headerFlags
            }.toTypedArray()
        )

    /**
     * @return CallApp() DataPoint() Data
     */
    val requests: List<WriteWordSmackRequest>
        get() = listOf(
            callAppFunctionRequest,
            headerRequest,
        ) + payloadRequestsTransformer.requests
}
