package com.belvozo.smack.sdk.mailbox.request

import com.belvozo.smack.sdk.mailbox.datapoint.DataPoint
import com.belvozo.smack.sdk.mailbox.datapoint.DataPointAction
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions
import com.belvozo.smack.sdk.smack.request.WriteWordSmackRequest

/**
 * Represents a data point request that will read or write the value of a [DataPoint] on request.
 * In order to read the data a zero payload of the expected length has to be supplied.
 * @param dataPoint The [DataPoint] for this request.
 * @param dataSize The size of the payload in bytes.
 * @param dataPointAction The action [DataPointAction] this request represents.
 * @param wordAddress The word address that will be used to send this request.
 */
class DataPointRequest internal constructor(
    wordAddress: ByteArray,
    val dataPoint: DataPoint,
    dataSize: Byte,
    dataPointAction: DataPointAction
) : WriteWordSmackRequest(
    wordAddress,
    createWord(dataPoint, dataSize, dataPointAction)
) {
    companion object {
        /**
         * Lives in the companion because it is evaluated as a superclass constructor argument,
         * before any instance state exists.
         */
        private fun createWord(
            dataPoint: DataPoint,
            dataSize: Byte,
            dataPointAction: DataPointAction
        ): ByteArray {
            // The data type, not the id, selects the command code for each action.
            val commandCode = when (dataPointAction) {
                DataPointAction.READ -> dataPoint.dataType.readValue
                DataPointAction.WRITE -> dataPoint.dataType.writeValue
            }
            // Layout: command code, payload size, then the data point id.
            return byteArrayOf(commandCode, dataSize) +
                    with(ByteArrayWordExtensions) { dataPoint.value.toHalfWord() }
        }
    }
}
