package com.belvozo.smack.sdk.mailbox.validator

import com.belvozo.smack.sdk.mailbox.request.descriptor.DataPointRequestDescriptor

/**
 * Accepts data of at most [maxDataSizeBytes] bytes.
 */
open class DataSizeValidator(private val maxDataSizeBytes: Int) {
    /**
     * The limit is inclusive: 128 bytes pass and 129 fail. Empty data passes.
     */
    fun isValid(data: ByteArray) = data.size <= maxDataSizeBytes
}

/**
 * Checks that data to write fits its data point: exactly the type's length, or for arrays at most
 * [MAX_DATA_SIZE_BYTES].
 */
class DataPointDataValidator {
    fun validateDataLengthOrThrow(requestDescriptor: DataPointRequestDescriptor) {
        // Read descriptors always carry a zero buffer, so reads are checked too; only null data
        // skips this.
        val data = requestDescriptor.dataToWrite ?: return
        val dataPoint = requestDescriptor.dataPoint
        val typeLength = dataPoint.dataType.length?.toInt()
        // For example, a BYTE data point rejects 2 bytes.
        val valid = if (typeLength != null) data.size == typeLength else DataSizeValidator(MAX_DATA_SIZE_BYTES).isValid(data)
        require(valid) {
            "${data.size} bytes don't fit data point ${dataPoint.name} of type ${dataPoint.dataType.name}."
        }
    }

    companion object {
        const val MAX_DATA_SIZE_BYTES = 128
    }
}
