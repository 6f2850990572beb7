package com.belvozo.smack.sdk.application.measurement.datapoint

import com.belvozo.smack.sdk.mailbox.datapoint.DataPoint
import com.belvozo.smack.sdk.mailbox.datapoint.DataPointType

/**
 * Sensor data points: the raw value times [scale], rounded to [decimals].
 */
enum class MeasurementDataPoint(
    override val value: UShort,
    override val dataType: DataPointType,
    val scale: Float,
    val decimals: Int,
) : DataPoint {
    /**
     * Example: a raw TEMPERATURE of 2345 gives 23.45 (2345 × 0.01). PRESSURE is a word, so it
     * takes 4 bytes.
     */
    TEMPERATURE(0x0020u, DataPointType.HALF_WORD, 0.01f, 2),
    HUMIDITY(0x0021u, DataPointType.HALF_WORD, 0.01f, 2),
    PRESSURE(0x0022u, DataPointType.WORD, 0.01f, 2),
    RESERVED(0x0023u, DataPointType.BYTE, 1f, 0),
}
