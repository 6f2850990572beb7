package com.belvozo.smack.sdk.mailbox.datapoint

/**
 * Used to represent the data point action.
 */
enum class DataPointAction {
    /**
     * Represents a read data point action.
     */
    READ,
    /**
     * Represents a write data point action.
     */
    WRITE
}
