package com.belvozo.smack.sdk.mailbox.datapoint

/**
 * The data points every SmAcK offers.
 */
enum class MailboxDataPoint(override val value: UShort, override val dataType: DataPointType) : DataPoint {
    /**
     * Ids stay below 0x0020, where the measurement data points begin.
     */
    UID(0x0001u, DataPointType.DOUBLE_WORD),
    FIRMWARE_NAME(0x0002u, DataPointType.ARRAY),
    FIRMWARE_VERSION(0x0003u, DataPointType.WORD),
    CHARGE_RAW(0x0010u, DataPointType.HALF_WORD),
    CHARGE_RAW_THRESHOLD(0x0011u, DataPointType.HALF_WORD),
}
