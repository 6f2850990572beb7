/*
 * Reads a measurement data point from a device mailbox and turns the raw bytes into a float. The
 * bytes are decoded as an integer of the data type's length, multiplied by the data point's scale,
 * then rounded to its decimals. A zero result is treated as no reading and the read is repeated.
 */
package com.belvozo.smack.sdk.application.measurement

import com.belvozo.smack.sdk.application.measurement.datapoint.MeasurementDataPoint
import com.belvozo.smack.sdk.mailbox.MailboxApi
import com.belvozo.smack.sdk.mailbox.SmackMailbox
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.doubleWordToLong
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.halfWordToShort
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.wordToInt32
import java.net.ProtocolException
import kotlin.math.pow
import kotlin.math.round

class MeasurementController(
    private val mailboxApi: MailboxApi,
) {

    /**
     * Reads the data point repeatedly while the scaled value is zero, giving up after
     * [MAX_RETRIES] attempts.
     */
    suspend fun readScaledMeasurementDataPointRetrying(
        mailbox: SmackMailbox,
        dataPoint: MeasurementDataPoint,
    ): Float {
        var scaledValue = 0f
        var remainingRetries = MAX_RETRIES
        // The postfix decrement compares before decrementing, so at most MAX_RETRIES reads happen.
        // A real zero measurement is returned as 0 after all three reads.
        while (scaledValue == 0f && remainingRetries-- > 0) {
            scaledValue = readScaledMeasurementDataPoint(mailbox, dataPoint)
        }
        return scaledValue
    }

    private suspend fun readScaledMeasurementDataPoint(
        mailbox: SmackMailbox,
        dataPoint: MeasurementDataPoint,
    ) = mailboxApi
        .readDataPoint(mailbox, dataPoint)
        .scaledRoundedValue(dataPoint)

    private fun ByteArray.scaledRoundedValue(dataPoint: MeasurementDataPoint) =
        scaledValue(dataPoint).roundToDecimals(dataPoint.decimals)

    /**
     * A null length or any length other than 1, 2, 4 or 8 throws ProtocolException. The whole when
     * result is then multiplied by the scale.
     */
    private fun ByteArray.scaledValue(dataPoint: MeasurementDataPoint) = when (dataPoint.dataType.length?.toInt()) {
        // first() throws NoSuchElementException if the response is empty.
        Byte.SIZE_BYTES -> first().toFloat()
        Short.SIZE_BYTES -> halfWordToShort().toFloat()
        Int.SIZE_BYTES -> wordToInt32().toFloat()
        Long.SIZE_BYTES -> doubleWordToLong().toFloat()
        else -> throw ProtocolException(
            "Only data pints with a response length of 1, 2, 4 or 8 bytes are valid for measurements. " +
                "But the data point ${dataPoint.name} has the data type ${dataPoint.dataType.name} which size " +
                "is ${dataPoint.dataType.length}.",
        )
    } * dataPoint.scale

    /**
     * Uses kotlin.math.round, which sends ties to the even neighbour. For example, 23.47 with 1
     * decimal gives factor 10, round(234.7) = 235, then 23.5.
     */
    private fun Float.roundToDecimals(decimals: Int): Float {
        val multiplicationFactor = 10.0.pow(decimals.toDouble()).toFloat()
        return round(this * multiplicationFactor) / multiplicationFactor
    }

    companion object {
        const val MAX_RETRIES = 3
    }
}
