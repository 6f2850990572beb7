/*
 * Lock action command codes, each stored as a one-byte array by the Byte constructor.
 */
package com.belvozo.smack.sdk.application.lock.datapoint

enum class LockControl(val value: ByteArray){
    UNLOCK(0x01.toByte()),
    LOCK(0x02.toByte()),
    UNLOCK_RELOCK(0x08.toByte());
    constructor(value: Byte) : this(byteArrayOf(value))
}
