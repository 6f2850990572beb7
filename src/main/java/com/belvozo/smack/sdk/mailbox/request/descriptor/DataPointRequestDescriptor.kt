package com.belvozo.smack.sdk.mailbox.request.descriptor

import com.belvozo.smack.sdk.mailbox.HeaderFlag
import com.belvozo.smack.sdk.mailbox.datapoint.DataPoint
import com.belvozo.smack.sdk.mailbox.datapoint.DataPointAction

/**
 * What one data point request does: which data point, read or write, how many bytes, the data to
 * write and the key that encrypts the payload.
 */
open class DataPointRequestDescriptor(
    val dataPoint: DataPoint,
    val dataPointAction: DataPointAction,
    val dataLengthToReadOrWrite: Byte,
    val dataToWrite: ByteArray?,
    val encryptionKey: ByteArray?,
)

/**
 * Reads [bufferSize] bytes, by default the length of the data point's type; the request carries a
 * zero payload of that length.
 */
class DataPointReadRequestDescriptor(dataPoint: DataPoint, bufferSize: Byte?, encryptionDecryptionKey: ByteArray?) :
    DataPointRequestDescriptor(
        dataPoint,
        DataPointAction.READ,
        bufferSize ?: dataPoint.dataType.length ?: 0,
        ByteArray((bufferSize ?: dataPoint.dataType.length ?: 0).toInt() and 0xff),
        encryptionDecryptionKey,
    )

/**
 * The length is stored as a Byte. 128 bytes, the array maximum, becomes -128 and reads back as 128
 * when masked with 0xff.
 */
class DataPointWriteRequestDescriptor(dataPoint: DataPoint, data: ByteArray, encryptionKey: ByteArray?) :
    DataPointRequestDescriptor(dataPoint, DataPointAction.WRITE, data.size.toByte(), data, encryptionKey)

/**
 * PAYLOAD_IS_ENCRYPTED is set exactly when a key is present; without one the list is empty.
 */
object DataPointRequestDescriptorHeaderFlagExtension {
    val DataPointRequestDescriptor.headerFlags: List<HeaderFlag>
        get() = listOfNotNull(HeaderFlag.PAYLOAD_IS_ENCRYPTED.takeIf { encryptionKey != null })
}
