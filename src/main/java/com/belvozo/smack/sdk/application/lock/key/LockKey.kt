/*
 * Wraps lock key bytes and rejects any array not exactly 16 bytes long.
 */
package com.belvozo.smack.sdk.application.lock.key

@JvmInline
value class LockKey(
    val byteArray: ByteArray,
) {
    init {
        require(byteArray.size == 16) { "A lock key must be initialized with a 16 byte array, but the array size was ${byteArray.size}." }
    }
}
