package com.belvozo.smack.sdk.application.measurement

import com.belvozo.smack.sdk.mailbox.SmackMailbox

/**
 * Each read is scaled, rounded and retried while it reads zero, so a genuine zero is
 * indistinguishable from repeated zero reads.
 */
interface MeasurementApi {
    /**
     * Reads the current temperature value from the Smack device.
     *
     * @return The temperature currently measured by the Smack device.
     * @see [SmackMeasurementApi]
     */
    suspend fun getTemperature(mailbox: SmackMailbox): Float
    /**
     * Reads the current humidity from the Smack device.
     *
     * @return The humidity currently measured by the Smack device.
     * @see [SmackMeasurementApi]
     */
    suspend fun getHumidity(mailbox: SmackMailbox): Float
    /**
     * Reads the current pressure from the Smack device.
     *
     * @return The pressure currently measured by the Smack device.
     * @see [SmackMeasurementApi]
     */
    suspend fun getPressure(mailbox: SmackMailbox): Float
    /**
     * Reads the reserved NFC data point from the Smack device.
     *
     * @return The currently stored value in the corresponding NFC data point, rounded to an integer.
     * @see [SmackMeasurementApi]
     */
    suspend fun getReserved(mailbox: SmackMailbox): Int
}
