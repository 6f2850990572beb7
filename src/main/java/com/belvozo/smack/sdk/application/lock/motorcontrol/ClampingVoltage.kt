package com.belvozo.smack.sdk.application.lock.motorcontrol

enum class ClampingVoltage(val milliVolt: UShort) {
    /** Limits the driving voltage to 3.0 V. */
    LOW(milliVolt = 3_000u),

    /** Limits the driving voltage to 3.3 V. */
    MEDIUM(milliVolt = 3_300u),

    /** Limits the driving voltage to 3.6 V. */
    HIGH(milliVolt = 3_600u)
}
