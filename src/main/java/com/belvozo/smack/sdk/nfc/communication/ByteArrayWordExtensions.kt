package com.belvozo.smack.sdk.nfc.communication

import com.belvozo.smack.sdk.cryptography.Cryptography.BLOCK_SIZE_BYTES
import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * Conversions between numbers and the SmAcK's words: a half word is 2 bytes, a word 4 bytes and a
 * double word 8 bytes, all big-endian.
 */
object ByteArrayWordExtensions {
    const val WORD_SIZE_BYTES = 4

    fun UShort.toHalfWord(): ByteArray = ByteBuffer.allocate(Short.SIZE_BYTES).putShort(toShort()).array()

    fun Long.toDoubleWord(): ByteArray = ByteBuffer.allocate(Long.SIZE_BYTES).putLong(this).array()

    /**
     * copyOf pads short input with trailing zeros and drops extra bytes, so [0x12] reads as
     * 0x1200.
     */
    fun ByteArray.halfWordToShort(): Short = ByteBuffer.wrap(copyOf(Short.SIZE_BYTES)).short

    fun ByteArray.halfWordToUShort(): UShort = halfWordToShort().toUShort()

    fun ByteArray.wordToInt32(): Int = ByteBuffer.wrap(copyOf(Int.SIZE_BYTES)).int

    fun ByteArray.doubleWordToLong(): Long = ByteBuffer.wrap(copyOf(Long.SIZE_BYTES)).long

    /** The first byte, or 0 for an empty array. */
    fun ByteArray.toByte(): Byte = firstOrNull() ?: 0

    /** The bytes read as one unsigned big-endian number, in decimal. */
    fun ByteArray.toNumberString(): String = BigInteger(1, this).toString()

    /**
     * The result is as long as this array, so other must be at least as long.
     */
    fun ByteArray.xor(other: ByteArray): ByteArray =
        ByteArray(size) { (this[it].toInt() xor other[it].toInt()).toByte() }

    /**
     * Also cuts anything past 16 bytes.
     */
    fun ByteArray.fill16ByteBlockWithZeroPadding(): ByteArray = copyOf(BLOCK_SIZE_BYTES)

    /** Calls [block] with each 16-byte block, the last one padded with zeros. */
    fun ByteArray.slice16ByteBlocksPadded(block: (index: Int, block: ByteArray) -> Unit) =
        slicePadded(BLOCK_SIZE_BYTES, block)

    /** Calls [block] with each 4-byte word, the last one padded with zeros. */
    fun ByteArray.sliceWordsPadded(block: (index: Int, word: ByteArray) -> Unit) =
        slicePadded(WORD_SIZE_BYTES, block)

    private fun ByteArray.slicePadded(size: Int, block: (index: Int, slice: ByteArray) -> Unit) {
        // Ceiling division: 10 bytes in words of 4 give 3 slices, the last padded with two zeros.
        // An empty array gives none.
        for (index in 0 until (this.size + size - 1) / size) {
            block(index, copyOfRange(index * size, minOf(this.size, (index + 1) * size)).copyOf(size))
        }
    }
}
