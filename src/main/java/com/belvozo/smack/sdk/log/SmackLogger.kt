package com.belvozo.smack.sdk.log

import android.util.Log

/**
 * Logger for the SDK's NFC traffic.
 */
interface SmackLogger {
    fun logVerbose(message: String)
    fun logInfo(message: String)
    /**
     * The throwable is optional, so an error can be logged with no cause, as the header check
     * does.
     */
    fun logError(message: String, throwable: Throwable? = null)
}

/** Drops every message. */
class NoOpSmackLogger : SmackLogger {
    override fun logVerbose(message: String) {}
    override fun logInfo(message: String) {}
    override fun logError(message: String, throwable: Throwable?) {}
}

/** Writes to the Android log. */
class AndroidSmackLogger(private val tag: String = "SmackSdk") : SmackLogger {
    override fun logVerbose(message: String) {
        Log.v(tag, message)
    }

    override fun logInfo(message: String) {
        Log.i(tag, message)
    }

    override fun logError(message: String, throwable: Throwable?) {
        // Log.e accepts a null throwable and then logs the message alone.
        Log.e(tag, message, throwable)
    }
}
