package com.calrifen.util

import com.belvozo.smack.sdk.application.lock.key.LockKey
import com.calrifen.util.LocalDateTimeExtensions.convertToLongUtcSeconds
import com.calrifen.util.LocalDateTimeExtensions.toLocalDateTimeString
import com.calrifen.util.LockKeyExtensions.toHexString
import com.calrifen.util.StringExtensions.base64ToByteArray
import com.calrifen.util.StringExtensions.hexStringToByteArray
import com.calrifen.util.StringExtensions.toBase64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun localDateTimeGoesToEpochSecondsAndBackToADateString() {
        val seconds = LocalDateTime.of(2021, 9, 14, 6, 50, 14).convertToLongUtcSeconds()
        assertEquals("14.09.2021 06:50:14 AM", seconds.toLocalDateTimeString())
    }

    @Test
    fun stringsConvertToAndFromBase64AndHex() {
        assertEquals("aGVsbG8=", "hello".toBase64())
        assertEquals("hello", String("aGVsbG8=".base64ToByteArray()))
        assertArrayEquals(byteArrayOf(0xA5.toByte(), 0x0F), "A50f".hexStringToByteArray())
        assertEquals("000102030405060708090A0B0C0D0E0F", LockKey(ByteArray(16) { it.toByte() }).toHexString())
    }
}
