package com.belvozo.smack.sdk.common

import java.security.SecureRandom

object RandomByteArrayFactory {

    private val random by lazy { SecureRandom() }

    fun createWord() = create(4)

    fun create128Bit() = create(16)

    fun create(size: Int) =
        ByteArray(size).also { random.nextBytes(it) }

}
