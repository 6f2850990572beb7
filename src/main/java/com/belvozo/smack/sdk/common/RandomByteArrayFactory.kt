/*
 * Fills a new byte array of the requested length from one SecureRandom, created lazily on first
 * use and shared by every call.
 */
package com.belvozo.smack.sdk.common

import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.WORD_SIZE_BYTES
import java.security.SecureRandom

object RandomByteArrayFactory {

    private val random by lazy { SecureRandom() }

    fun createWord() = create(WORD_SIZE_BYTES)

    fun create128Bit() = create(16)

    fun create(size: Int) =
        ByteArray(size).also { random.nextBytes(it) }

}
