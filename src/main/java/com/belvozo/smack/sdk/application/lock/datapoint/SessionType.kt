/*
 * Session type codes, each stored as a one-byte array by the Byte constructor.
 */
package com.belvozo.smack.sdk.application.lock.datapoint

enum class SessionType(val value: ByteArray){
    USER(0x01.toByte()),
    SUPERVISOR(0xFE.toByte());
    constructor(value: Byte) : this(byteArrayOf(value))
}
