package com.belvozo.smack.sdk.mailbox.exception

import com.belvozo.smack.sdk.smack.exception.ProtocolException
import com.belvozo.smack.sdk.smack.request.MailboxMessageValidRequest
import com.belvozo.smack.sdk.smack.response.MailboxMessageValidReturnCode
import com.belvozo.smack.sdk.smack.response.SmackResponse

/**
 * Represents an exception that will be thrown if the response for a [MailboxMessageValidRequest]
 * returns with an unexpected error code.
 */
class MailboxMessageValidResponseException internal constructor(
    /**
     * The response that contains the unexpected error code
     */
    private val response: SmackResponse,
    cause: Throwable? = null
) : ProtocolException(
    "The response for ${MailboxMessageValidRequest::class.simpleName} returned" +
            " an error: ${MailboxMessageValidReturnCode.fromResponse(response)}\n" +
            "The response was: $response",
    cause
) {
    /**
     * The response error code as a [MailboxMessageValidReturnCode].
     */
    val returnCode: MailboxMessageValidReturnCode
        get() = MailboxMessageValidReturnCode.fromResponse(response)
}
