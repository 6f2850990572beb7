/*
 * Converts hex text to bytes and bytes to spaced hex text.
 */
package com.belvozo.smack.sdk.nfc.communication

/**
 * Strips 0x, spaces and commas, then parses each two-digit pair as one unsigned byte.
 */
fun String.asHexToByteArray(): ByteArray =
    this.replace("0x", "").replace(" ", "").replace(",", "").chunked(2).map {
        it.toUByte(16).toByte()
    }.toByteArray()

fun ByteArray.toHexString() = joinToString(" ") { String.format("0x%02x", it) }

fun ByteArray.toShortHexString(separator: String = " ") = joinToString(separator) { String.format("%02x", it) }
