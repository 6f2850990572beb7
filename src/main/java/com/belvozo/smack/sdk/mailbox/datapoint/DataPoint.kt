package com.belvozo.smack.sdk.mailbox.datapoint

/**
 * A class used to represent a data point that can be read from or written to the SmAcK.
 */
interface DataPoint {
    /**
     * The id of the data point.
     */
    val value: UShort

    /**
     * The name of the data point.
     */
    val name: String

    /**
     * The datatype of the data point.
     */
    val dataType: DataPointType
}
