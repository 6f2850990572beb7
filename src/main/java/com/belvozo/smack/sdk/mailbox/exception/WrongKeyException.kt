package com.belvozo.smack.sdk.mailbox.exception

import com.belvozo.smack.sdk.smack.exception.ProtocolException

/**
 * Represents an exception that will be thrown if a [DataPointRequest] was sent to the SmAcK chip
 * using an encrypted [DataPointRequest] and the SmAcK was not able to decrypt the data point
 * specific data with the chosen key.
 */
class WrongKeyException internal constructor(
    cause: Throwable? = null
) : ProtocolException(
    "The SmAcK firmware was not able to decrypt data with the given key",
    cause
)
