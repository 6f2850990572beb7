package com.belvozo.smack.sdk.application.lock.datapoint

import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.halfWordToUShort
import java.math.BigInteger

data class LockHardwareInfo(
    val buffer: ByteArray
){
    val configVersion: UShort =
        if (buffer.size > 0b1) byteArrayOf(buffer[0b0], buffer[0b1]).halfWordToUShort() else 0u
    val firmwareVersion: UShort =
        if (buffer.size > 0b11) byteArrayOf(buffer[0b10], buffer[0b11]).halfWordToUShort() else 0u
    val manufacturerSerialNum: UByte =
        if (buffer.size > 0b100) buffer[0b100].toUByte() else 0u
    val lockType: UByte =
        if (buffer.size > 0b101) buffer[0b101].toUByte() else 0u
    val modelNum: UByte =
        if (buffer.size > 0b110) buffer[0b110].toUByte() else 0u
    val romVersion: UByte =
        if (buffer.size > 0b111) buffer[0b111].toUByte() else 0u
    var sn: ULong =
        if (buffer.size == 0b1000) BigInteger(1, buffer).toString().toULong() else 0u

    companion object {
        fun ByteArray.toLockHardwareInfo() = LockHardwareInfo(this)
    }
}
