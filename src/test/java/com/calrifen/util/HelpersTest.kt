package com.calrifen.util

import com.belvozo.smack.sdk.application.lock.key.LockKey
import com.calrifen.util.LocalDateTimeExtensions.convertToLongUtcSeconds
import com.calrifen.util.LocalDateTimeExtensions.toLocalDateTimeString
import com.calrifen.util.LockKeyExtensions.toHexString
import com.calrifen.util.StringExtensions.base64ToByteArray
import com.calrifen.util.StringExtensions.hexStringToByteArray
import com.calrifen.util.StringExtensions.toBase64
import java.util.TimeZone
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
        // The default-zone round trip gives "dd.MM.yyyy hh:mm:ss a".
        val seconds = LocalDateTime.of(2021, 9, 14, 6, 50, 14).convertToLongUtcSeconds()
        assertEquals("14.09.2021 06:50:14 AM", seconds.toLocalDateTimeString())
        // Winter and summer times keep their own offset, whatever the offset is today.
        val zone = TimeZone.getDefault()
        try {
            // Fixed zone. Winter is UTC+1 and summer UTC+2, so noon is 11:00 UTC (1610449200) in
            // January and 10:00 UTC (1626084000) in July.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
            assertEquals(1610449200L, LocalDateTime.of(2021, 1, 12, 12, 0).convertToLongUtcSeconds())
            assertEquals(1626084000L, LocalDateTime.of(2021, 7, 12, 12, 0).convertToLongUtcSeconds())
            assertEquals("12.01.2021 12:00:00 PM", 1610449200L.toLocalDateTimeString())
            assertEquals("12.07.2021 12:00:00 PM", 1626084000L.toLocalDateTimeString())
        } finally {
            // Restore the default zone so other tests keep the machine's zone.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun stringsConvertToAndFromBase64AndHex() {
        assertEquals("aGVsbG8=", "hello".toBase64())
        assertEquals("hello", String("aGVsbG8=".base64ToByteArray()))
        // Hex input is read in either case, and output is uppercase.
        assertArrayEquals(byteArrayOf(0xA5.toByte(), 0x0F), "A50f".hexStringToByteArray())
        assertEquals("000102030405060708090A0B0C0D0E0F", LockKey(ByteArray(16) { it.toByte() }).toHexString())
    }
}
