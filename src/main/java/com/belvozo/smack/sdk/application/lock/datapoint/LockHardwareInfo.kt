/*
 * Parses a lock hardware-info byte buffer into fields read at fixed byte offsets, and any field
 * whose bytes lie past the end of the buffer reads as zero.
 */
package com.belvozo.smack.sdk.application.lock.datapoint

import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.halfWordToUShort
import java.math.BigInteger

data class LockHardwareInfo(
    val buffer: ByteArray
){
    val configVersion: UShort =
        if (buffer.size > 1) byteArrayOf(buffer[0], buffer[1]).halfWordToUShort() else 0u
    val firmwareVersion: UShort =
        if (buffer.size > 3) byteArrayOf(buffer[2], buffer[3]).halfWordToUShort() else 0u
    val manufacturerSerialNum: UByte =
        if (buffer.size > 4) buffer[4].toUByte() else 0u
    val lockType: UByte =
        if (buffer.size > 5) buffer[5].toUByte() else 0u
    val modelNum: UByte =
        if (buffer.size > 6) buffer[6].toUByte() else 0u
    val romVersion: UByte =
        if (buffer.size > 7) buffer[7].toUByte() else 0u
    /**
     * Only an exactly 8-byte buffer gives a serial: all eight bytes are read as one unsigned
     * big-endian number, so seven zero bytes then 0x01 give 1, and any other length gives 0.
     */
    var sn: ULong =
        if (buffer.size == 8) BigInteger(1, buffer).toString().toULong() else 0u

    companion object {
        fun ByteArray.toLockHardwareInfo() = LockHardwareInfo(this)
    }
}
