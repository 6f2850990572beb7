/*
 * Exposes the SMACK mailbox operations over an NFC client by handing word access, request
 * processing, header checks and app-function calls to a MailboxController, and charge queries to a
 * ChargeLevelController. Data-point reads and writes wrap their arguments in a
 * DataPointRequestsTransformer, send its requests through the controller, then read and validate
 * the mailbox header. Reads also fetch the payload using that header. The firmware name, firmware
 * version and UID getters call readDataPoint and only convert the bytes it returns. The mailbox
 * flow follows the client's connection state.
 */
package com.belvozo.smack.sdk.mailbox

import com.belvozo.smack.sdk.mailbox.datapoint.DataPoint
import com.belvozo.smack.sdk.mailbox.datapoint.DataPointLoggingExtensions.loggingString
import com.belvozo.smack.sdk.mailbox.datapoint.MailboxDataPoint
import com.belvozo.smack.sdk.mailbox.request.transformer.DataPointRequestsTransformer
import com.belvozo.smack.sdk.mailbox.request.descriptor.DataPointReadRequestDescriptor
import com.belvozo.smack.sdk.mailbox.request.descriptor.DataPointWriteRequestDescriptor
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.doubleWordToLong
import com.belvozo.smack.sdk.nfc.communication.toShortHexString
import com.belvozo.smack.sdk.smack.DefaultSmackApi
import com.belvozo.smack.sdk.smack.SmackApi
import com.belvozo.smack.sdk.smack.SmackClient
import com.belvozo.smack.sdk.smack.charge.ChargeLevel
import com.belvozo.smack.sdk.smack.charge.ChargeLevelController
import com.belvozo.smack.sdk.smack.response.SmackResponse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Entry point to the SMACK mailbox API.
 *
 * @property smackClient the smack client used for transceiving
 *
 * @constructor Initializes the Smack Mailbox APIs. It is recommended to use the APIs when a
 * [SmackMailbox] is available (collected from [mailbox]).
 */
@OptIn(ExperimentalUnsignedTypes::class)
class SmackMailboxApi
internal constructor(
    private val smackClient: SmackClient,
    private val smackApi: SmackApi = DefaultSmackApi(smackClient)
) : MailboxApi {
    // This instance is passed in while it is still being constructed, before mailboxController
    // below is initialized, so the ChargeLevelController constructor must not call back into this
    // API.
    private val chargeLevelController = ChargeLevelController(mailboxApi = this)

    /**
     * Internal instance of the MailboxController (only accessible from within the SDK).
     */
    internal val mailboxController = MailboxController(smackClient, smackApi)

    // The map runs for every connection value emitted. Each true value calls getMailbox again, and
    // each false value yields null. Nothing is queried until the flow is collected.
    override val mailbox: Flow<SmackMailbox?> =
        smackClient.isConnected.map { isConnected -> if (isConnected) mailboxController.getMailbox() else null }

    override suspend fun readWord(mailbox: SmackMailbox, index: Int): ByteArray =
        mailboxController.readWord(mailbox = mailbox, index = index)

    override suspend fun writeWord(
        mailbox: SmackMailbox,
        word: ByteArray,
        index: Int
    ): SmackResponse = mailboxController.writeWord(mailbox = mailbox, word = word, index = index)

    override suspend fun readDataPoint(
        mailbox: SmackMailbox,
        dataPoint: DataPoint,
        bufferSize: Byte?,
        encryptionDecryptionKey: ByteArray?
    ): ByteArray {
        // Any exception is logged and then rethrown unchanged, so callers still receive the
        // original failure.
        try {
            val dataPointRequestsTransformer = DataPointRequestsTransformer(
                mailbox,
                DataPointReadRequestDescriptor(
                    dataPoint = dataPoint,
                    bufferSize = bufferSize,
                    encryptionDecryptionKey = encryptionDecryptionKey
                )
            )

            // The requests are processed before the header is read. The header read afterwards is
            // validated, which throws on an error response, and is then passed to
            // readDataPointData together with the transformer's dataPointRequest.
            mailboxController.processDataPointRequests(dataPointRequestsTransformer)

            val response = mailboxController.readHeader(mailbox)
            mailboxController.validateHeaderResponseOrThrow(response)

            smackClient.nfcLogger.logInfo(">> Reading ${dataPoint.loggingString}")

            val dataPointRequest = dataPointRequestsTransformer.dataPointRequest
            val dataPointResponse = mailboxController.readDataPointData(
                mailbox,
                response,
                dataPointRequest,
                encryptionDecryptionKey
            )

            smackClient.nfcLogger.logInfo(
                "<< ${dataPoint.loggingString} Response: " + "${
                    dataPointResponse.toShortHexString()
                }"
            )

            return dataPointResponse
        } catch (e: Exception) {
            smackClient.nfcLogger.logError("Couldn't read data point", e)
            throw e
        }
    }

    override suspend fun writeDataPoint(
        mailbox: SmackMailbox,
        dataPoint: DataPoint,
        data: ByteArray,
        encryptionKey: ByteArray?
    ): List<SmackResponse> {
        try {
            val dataPointRequestsTransformer = DataPointRequestsTransformer(
                mailbox,
                DataPointWriteRequestDescriptor(
                    dataPoint = dataPoint,
                    data = data,
                    encryptionKey = encryptionKey
                )
            )

            smackClient.nfcLogger.logInfo(
                ">> Writing ${dataPoint.loggingString} " + "Data: ${data.toShortHexString()}"
            )
            // The controller's responses are kept for the return value. The header is still read
            // and validated afterwards, so a failure it reports throws even after every request
            // has been sent.
            val responses =
                mailboxController.processDataPointRequests(dataPointRequestsTransformer)
            smackClient.nfcLogger.logInfo("<< ${dataPoint.loggingString}")

            mailboxController.validateHeaderResponseOrThrow(mailboxController.readHeader(mailbox))

            return responses
        } catch (e: Exception) {
            smackClient.nfcLogger.logError("Couldn't write data point $dataPoint", e)
            throw e
        }
    }

    override suspend fun sendMailboxMessageValidCommand(): SmackResponse =
        mailboxController.sendMailboxMessageValidCommand()

    // The 40-byte buffer size is passed through to the read request, and the bytes returned are
    // decoded as US-ASCII.
    override suspend fun getFirmwareName(
        mailbox: SmackMailbox,
        encryptionDecryptionKey: ByteArray?
    ): String =
        readDataPoint(
            mailbox,
            MailboxDataPoint.FIRMWARE_NAME,
            // buffer size used for reading the firmware name
            40,
            encryptionDecryptionKey
        ).toString(charset = Charsets.US_ASCII)

    // A null buffer size is passed, and each returned byte is printed as its signed decimal value.
    // For example, bytes 1, 4 and 2 give "1.4.2", and a byte above 127 prints as a negative
    // number.
    override suspend fun getFirmwareVersion(
        mailbox: SmackMailbox,
        encryptionDecryptionKey: ByteArray?
    ): String =
        readDataPoint(
            mailbox,
            MailboxDataPoint.FIRMWARE_VERSION,
            null,
            encryptionDecryptionKey
        ).joinToString(separator = ".") { it.toString() }

    // No buffer size or key is passed, so the UID is always requested without encryption.
    override suspend fun getUid(mailbox: SmackMailbox): ULong {
        val uidBytes = readDataPoint(mailbox, MailboxDataPoint.UID, null, null)
        // The long built from the double word is reinterpreted as unsigned. A negative long
        // therefore maps to a value above Long.MAX_VALUE rather than failing.
        return uidBytes.doubleWordToLong().toULong()
    }

    override suspend fun getChargeLevel(
        mailbox: SmackMailbox,
        encryptionDecryptionKey: ByteArray?
    ): ChargeLevel {
        return chargeLevelController.getChargeLevel(mailbox, encryptionDecryptionKey)
    }

    override suspend fun callAppFunction(
        mailbox: SmackMailbox,
        index: Byte,
        data: ByteArray
    ) = mailboxController.callAppFunction(mailbox, index, data)
}
