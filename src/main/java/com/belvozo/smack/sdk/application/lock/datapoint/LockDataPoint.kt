package com.belvozo.smack.sdk.application.lock.datapoint

import com.belvozo.smack.sdk.mailbox.datapoint.DataPoint
import com.belvozo.smack.sdk.mailbox.datapoint.DataPointType

/**
 * The lock application's data points.
 */
enum class LockDataPoint(override val value: UShort, override val dataType: DataPointType) : DataPoint {
    /**
     * The value is the data point's id. The type picks the read and write command codes and the
     * exact length a write must have.
     */
    LOCK_ID(0x0100u, DataPointType.DOUBLE_WORD),
    LOCK_INFO(0x0101u, DataPointType.ARRAY),
    USER_COUNT(0x0102u, DataPointType.BYTE),
    SU_COUNT(0x0103u, DataPointType.BYTE),
    USER_SELECT(0x0110u, DataPointType.BYTE),
    DATE(0x0111u, DataPointType.DOUBLE_WORD),
    USER_NAME(0x0112u, DataPointType.ARRAY),
    LOCK_KEY(0x0120u, DataPointType.ARRAY),
    LOCK_KEY_CHECK(0x0121u, DataPointType.ARRAY),
    LOCK_KEY_STORE(0x0122u, DataPointType.ARRAY),
    OPERATE_RESULT(0x0123u, DataPointType.ARRAY),
    ARM(0x0130u, DataPointType.BYTE),
    CONTROL(0x0131u, DataPointType.BYTE),
    CONTROL_PROGRESS(0x0132u, DataPointType.BYTE),
    RESET_LOCK(0x0140u, DataPointType.BYTE),
    HISTORY_COUNT(0x0150u, DataPointType.BYTE),
    HISTORY_INDEX(0x0151u, DataPointType.BYTE),
    /**
     * Arrays have no type length, so reads of an entry pass a buffer size.
     */
    HISTORY_ENTRY(0x0152u, DataPointType.ARRAY),
    CUSTOM_TAG_INDEX(0x0160u, DataPointType.BYTE),
    CUSTOM_TAG_SIZE(0x0161u, DataPointType.BYTE),
    CUSTOM_TAG(0x0162u, DataPointType.ARRAY),
}
