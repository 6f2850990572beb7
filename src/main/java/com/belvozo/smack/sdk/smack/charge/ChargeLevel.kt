/*
 * Wraps raw current and maximum charge readings, deriving a full flag and a truncated whole
 * percentage.
 */
package com.belvozo.smack.sdk.smack.charge

class ChargeLevel internal constructor(val currentCharge: UShort, val maxCharge: UShort) {

    val isFullyCharged: Boolean = currentCharge >= maxCharge

    val percentage: Int = calculatePercentage(currentCharge.toFloat(), maxCharge.toFloat())

    companion object {

        private const val HUNDRED_PERCENT = 100.0f

        fun calculatePercentage(current: Float, max: Float): Int {
            // Example: 199 of 200 gives 99.5, which is truncated to 99.
            return ((current / max) * HUNDRED_PERCENT).toInt()
        }
    }
}
