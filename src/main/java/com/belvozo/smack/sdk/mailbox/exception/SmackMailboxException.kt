package com.belvozo.smack.sdk.mailbox.exception

import com.belvozo.smack.sdk.smack.exception.SmackException

/**
 * Represents all exceptions that can be thrown by the SmAcK Mailbox wrapper.
 *
 * @property message The exception message.
 * @property cause The cause of this exception or null.
 */
class SmackMailboxException(
    message: String,
    cause: Throwable? = null
) : SmackException(message, cause)
