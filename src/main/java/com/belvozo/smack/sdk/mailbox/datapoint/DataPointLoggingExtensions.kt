package com.belvozo.smack.sdk.mailbox.datapoint

import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions
import com.belvozo.smack.sdk.nfc.communication.toShortHexString

object DataPointLoggingExtensions {
    /**
     * Extension property used to format and customize the logging string for [DataPoint].
     * @return A string with the formatted logging string.
     */
    val DataPoint.loggingString: String
        get() {
            // Uses the same half-word conversion DataPointRequest sends, so the logged ID matches
            // the transmitted bytes.
            val id = with(ByteArrayWordExtensions) { value.toHalfWord() }
            return "ID: ${id.toShortHexString()} ($name)"
        }
}
