package com.belvozo.smack.sdk.application.lock.motorcontrol

import com.belvozo.smack.sdk.mailbox.datapoint.DataPoint
import com.belvozo.smack.sdk.mailbox.datapoint.DataPointType

/**
 * Motor settings. Each HALF_WORD point is written with exactly 2 bytes, and CONFIG_METHOD with one
 * byte from ConfigMethod.
 */
enum class MotorControlDataPoint(override val value: UShort, override val dataType: DataPointType) : DataPoint {
    CLAMPING_VOLTAGE(0x0030u, DataPointType.HALF_WORD),
    TOTAL_MOTOR_RUNTIME(0x0031u, DataPointType.HALF_WORD),
    CONFIG_METHOD(0x0032u, DataPointType.BYTE),
    SINGLE_MOVEMENT_START_VOLTAGE(0x0033u, DataPointType.HALF_WORD),
    VOLTAGE_CONTROLLED_START_VOLTAGE(0x0034u, DataPointType.HALF_WORD),
    VOLTAGE_CONTROLLED_STOP_VOLTAGE(0x0035u, DataPointType.HALF_WORD),
    TIMER_CONTROLLED_ON_TIME(0x0036u, DataPointType.HALF_WORD),
    TIMER_CONTROLLED_OFF_TIME(0x0037u, DataPointType.HALF_WORD),
}
