package com.belvozo.smack.sdk.application.lock.motorcontrol

import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.toHalfWord

class MotorControlParameters private constructor(
    /** Represents the clamping voltage limit when driving the motor. */
    val clampingVoltage: ClampingVoltage,

    /** Describes how long the motor may drive the lock movement. */
    val totalMotorRuntime: UShort,

    /** Describes the [ConfigMethod] to be used for the current configuration. */
    val configMethod: ConfigMethod,

    /** Value which defines the start voltage on which the lock engages.
     * Required for configMethod = [ConfigMethod.SINGLE_STEP_CONTROL]. */
    val singleMovementStartVoltage: UShort? = null,

    /** Value which defines the voltage level to start moving the lock.
     * Required for configMethod = [ConfigMethod.STEPWISE_VOLTAGE_CONTROLLED]. */
    val voltageControlledStartVoltage: UShort? = null,

    /** Value which defines the voltage level to stop moving the lock.
     * Required for configMethod = [ConfigMethod.STEPWISE_VOLTAGE_CONTROLLED]. */
    val voltageControlledStopVoltage: UShort? = null,

    /** Value which defines the on time of the timer controlled movement.
     * Required for configMethod = [ConfigMethod.STEPWISE_TIMER_CONTROLLED]. */
    val timerControlledOnTime: UShort? = null,

    /** Value which defines the off time of the timer controlled movement.
     * Required for configMethod = [ConfigMethod.STEPWISE_TIMER_CONTROLLED]. */
    val timerControlledOffTime: UShort? = null,
) {

    init {
        checkRequiredFields()
    }

    val data: Map<MotorControlDataPoint, ByteArray>
        get() {
            val motorConfig = mapOf<MotorControlDataPoint, ByteArray>(clampingVoltageData, totalMotorRuntimeData)
            val methodConfig = getMethodRelatedData()

            return motorConfig + methodConfig
        }

    /** The data point for the clamping voltage configuration. */
    private val clampingVoltageData: Pair<MotorControlDataPoint, ByteArray> =
        MotorControlDataPoint.CLAMPING_VOLTAGE to clampingVoltage.milliVolt.toHalfWord()

    /** The data point for the total motor run time configuration. */
    private val totalMotorRuntimeData: Pair<MotorControlDataPoint, ByteArray> =
        MotorControlDataPoint.TOTAL_MOTOR_RUNTIME to totalMotorRuntime.toHalfWord()

    /** The data point for the chosen [ConfigMethod]. */
    private val configMethodData: Pair<MotorControlDataPoint, ByteArray> =
        MotorControlDataPoint.CONFIG_METHOD to configMethod.valueArray

    /**
     * Returns the data points which are depending on the chosen [ConfigMethod].
     * @throws IllegalArgumentException if a required configuration field of the [configMethod] is missing.
     */
    private fun getMethodRelatedData(): Map<MotorControlDataPoint, ByteArray> = mapOf(configMethodData) + when (configMethod) {
        ConfigMethod.SINGLE_STEP_CONTROL -> mapOf(
            MotorControlDataPoint.SINGLE_MOVEMENT_START_VOLTAGE to requireSingleMovementStartVoltage()
        )
        ConfigMethod.STEPWISE_VOLTAGE_CONTROLLED -> mapOf(
            MotorControlDataPoint.VOLTAGE_CONTROLLED_START_VOLTAGE to requireVoltageControlledStartVoltage(),
            MotorControlDataPoint.VOLTAGE_CONTROLLED_STOP_VOLTAGE to requireVoltageControlledStopVoltage()
        )
        ConfigMethod.STEPWISE_TIMER_CONTROLLED -> mapOf(
            MotorControlDataPoint.TIMER_CONTROLLED_ON_TIME to requireTimerControlledOnTime(),
            MotorControlDataPoint.TIMER_CONTROLLED_OFF_TIME to requireTimerControlledOffTime(),
        )
    }

    /**
     * Checks that all fields required by the chosen [ConfigMethod] are set.
     * @throws IllegalArgumentException if a required configuration field of the [configMethod] is missing.
     */
    private fun checkRequiredFields(): ByteArray = when (configMethod) {
        ConfigMethod.SINGLE_STEP_CONTROL -> requireSingleMovementStartVoltage()
        ConfigMethod.STEPWISE_VOLTAGE_CONTROLLED -> {
            requireVoltageControlledStartVoltage()
            requireVoltageControlledStopVoltage()
        }
        ConfigMethod.STEPWISE_TIMER_CONTROLLED -> {
            requireTimerControlledOnTime()
            requireTimerControlledOffTime()
        }
    }

    /**
     * @returns the byte array of [singleMovementStartVoltage].
     * @throws IllegalArgumentException if [singleMovementStartVoltage] is not set.
     */
    private fun requireSingleMovementStartVoltage(): ByteArray = singleMovementStartVoltage?.toHalfWord()
        ?: throw IllegalArgumentException("Single movement configuration needs a singleMovementStartVoltage but none was set.")

    /**
     * @returns the byte array of [voltageControlledStartVoltage].
     * @throws IllegalArgumentException if [voltageControlledStartVoltage] is not set.
     */
    private fun requireVoltageControlledStartVoltage(): ByteArray = voltageControlledStartVoltage?.toHalfWord()
        ?: throw IllegalArgumentException("Voltage controlled configuration needs a voltageControlledStartVoltage but none was set.")

    /**
     * @returns the byte array of [voltageControlledStopVoltage].
     * @throws IllegalArgumentException if [voltageControlledStopVoltage] is not set.
     */
    private fun requireVoltageControlledStopVoltage(): ByteArray = voltageControlledStopVoltage?.toHalfWord()
        ?: throw IllegalArgumentException("Voltage controlled configuration needs a voltageControlledStopVoltage but none was set.")

    /**
     * @returns the byte array of [timerControlledOnTime].
     * @throws IllegalArgumentException if [timerControlledOnTime] is not set.
     */
    private fun requireTimerControlledOnTime(): ByteArray = timerControlledOnTime?.toHalfWord()
        ?: throw IllegalArgumentException("Timer controlled configuration needs a timerControlledOnTime but none was set.")

    /**
     * @returns the byte array of [timerControlledOffTime].
     * @throws IllegalArgumentException if [timerControlledOffTime] is not set.
     */
    private fun requireTimerControlledOffTime(): ByteArray = timerControlledOffTime?.toHalfWord()
        ?: throw IllegalArgumentException("Timer controlled configuration needs a timerControlledOffTime but none was set.")

    companion object {
        /**
         * Creates the data points required to configure the [ConfigMethod.SINGLE_STEP_CONTROL]
         * cyber lock mode.
         */
        fun forSingleMovement(
            clampingVoltage: ClampingVoltage,
            totalMotorRuntime: UShort,
            startVoltage: UShort,
        ) = MotorControlParameters(
            clampingVoltage = clampingVoltage,
            totalMotorRuntime = totalMotorRuntime,
            configMethod = ConfigMethod.SINGLE_STEP_CONTROL,
            singleMovementStartVoltage = startVoltage,
        )

        /**
         * Creates the data points required to configure the [ConfigMethod.STEPWISE_VOLTAGE_CONTROLLED]
         * cyber lock mode.
         */
        fun forVoltageControlled(
            clampingVoltage: ClampingVoltage,
            totalMotorRuntime: UShort,
            startVoltage: UShort,
            stopVoltage: UShort,
        ) = MotorControlParameters(
            clampingVoltage = clampingVoltage,
            totalMotorRuntime = totalMotorRuntime,
            configMethod = ConfigMethod.STEPWISE_VOLTAGE_CONTROLLED,
            voltageControlledStartVoltage = startVoltage,
            voltageControlledStopVoltage = stopVoltage,
        )

        /**
         * Creates the data points required to configure the [ConfigMethod.STEPWISE_TIMER_CONTROLLED]
         * cyber lock mode.
         */
        fun forTimerControlled(
            clampingVoltage: ClampingVoltage,
            totalMotorRuntime: UShort,
            onTime: UShort,
            offTime: UShort,
        ) = MotorControlParameters(
            clampingVoltage = clampingVoltage,
            totalMotorRuntime = totalMotorRuntime,
            configMethod = ConfigMethod.STEPWISE_TIMER_CONTROLLED,
            timerControlledOnTime = onTime,
            timerControlledOffTime = offTime,
        )
    }
}
