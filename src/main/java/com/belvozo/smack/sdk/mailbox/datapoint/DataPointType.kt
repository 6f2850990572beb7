package com.belvozo.smack.sdk.mailbox.datapoint

/**
 * The type of a data point's value: its length in bytes (null for arrays) and the command codes
 * that read and write it.
 */
enum class DataPointType(val length: Byte?, val readValue: Byte, val writeValue: Byte) {
    /**
     * The write code is the read code plus 0x10, and its low digit is the length.
     */
    BYTE(1, 0x11, 0x21),
    HALF_WORD(2, 0x12, 0x22),
    WORD(4, 0x14, 0x24),
    DOUBLE_WORD(8, 0x18, 0x28),
    ARRAY(null, 0x10, 0x20),
}
