package com.belvozo.smack.sdk.application.lock.motorcontrol

/**
 * How the motor moves the lock; [valueArray] is what CONFIG_METHOD is written with.
 */
enum class ConfigMethod(val valueArray: ByteArray) {
    /**
     * One byte each, as CONFIG_METHOD is a BYTE data point.
     */
    SINGLE_STEP_CONTROL(byteArrayOf(0x01)),
    STEPWISE_VOLTAGE_CONTROLLED(byteArrayOf(0x02)),
    STEPWISE_TIMER_CONTROLLED(byteArrayOf(0x03)),
}
