package com.calrifen.util

import java.util.Locale
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.zone.ZoneRules

object LocalDateTimeExtensions {

    fun LocalDateTime.convertToLongUtcSeconds(): Long {
        return this.toEpochSecond(ZoneId.systemDefault().rules.getOffset(this))
    }

    /**
     * Treats the receiver as epoch seconds and drops any fraction of a second.
     */
    fun Long.toLocalDateTimeString(): String {
        // example output is 14.09.2021 06:50:14 AM
        val dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy hh:mm:ss a", Locale.US)

        return LocalDateTime.ofEpochSecond(this, 0, getZoneOffset(Instant.ofEpochSecond(this)))
            .format(dateTimeFormatter)
    }

    private fun getZoneOffset(instant: Instant): ZoneOffset {
        val zoneId: ZoneId = ZoneId.systemDefault()
        val rules: ZoneRules = zoneId.rules
        // The offset is the one in force at the converted time, so values on the other side of a
        // daylight-saving change keep their own local time.
        return rules.getOffset(instant) ?: ZoneOffset.UTC
    }
}
