package com.belvozo.smack.sdk.smack.exception

import com.belvozo.smack.sdk.smack.response.SmackResponse

/**
 * Base of every exception the SDK throws.
 */
open class SmackException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * The SmAcK answered in a way the protocol does not allow.
 */
open class ProtocolException(message: String, cause: Throwable? = null) : SmackException(message, cause)

/**
 * The SmAcK did not acknowledge a request; [smackResponse] is what it answered.
 */
class ResponseException(userMessage: String, val smackResponse: SmackResponse) : ProtocolException(userMessage)
