package com.belvozo.smack.sdk.mailbox.exception

import com.belvozo.smack.sdk.mailbox.HeaderFlag
import com.belvozo.smack.sdk.smack.exception.ProtocolException

/**
 * Represents an exception that will be thrown if the header word of an response to a request is invalid or unexpected.
 */
class HeaderValidationException internal constructor(
    message: String,
    flags: UShort
) : ProtocolException(
    "$message The contained flags were: ${HeaderFlag.findMatching(flags)}"
) {
    /**
     * The flags that were contained in the invalid or unexpected header.
     */
    val flags = HeaderFlag.findMatching(flags)

    /**
     * Indicates if this exception should be handled as a [WrongKeyException].
     * @return true, if this exception should be interpreted as a [WrongKeyException]
     *      and false, if it should not be.
     */
    val shouldBeHandledAsWrongKeyException: Boolean
        get() = hasPayloadIsEncryptedFlag && (hasInvalidDataErrorFlag || hasDataPointNotDefinedErrorFlag)

    /**
     * Indicates if the value of [flags] contains [HeaderFlag.ERROR_INVALID_DATA]
     * @return true, if the value of [flags] contains [HeaderFlag.ERROR_INVALID_DATA] and else false
     */
    private val hasInvalidDataErrorFlag: Boolean
        get() = flags.contains(HeaderFlag.ERROR_INVALID_DATA)

    /**
     * Indicates if the value of [flags] contains [HeaderFlag.ERROR_DATA_POINT_NOT_DEFINED]
     * @return true, if the value of [flags] contains [HeaderFlag.ERROR_DATA_POINT_NOT_DEFINED]
     *          and else false
     */
    private val hasDataPointNotDefinedErrorFlag: Boolean
        get() = flags.contains(HeaderFlag.ERROR_DATA_POINT_NOT_DEFINED)

    /**
     * Indicates if the value of [flags] contains [HeaderFlag.PAYLOAD_IS_ENCRYPTED]
     * @return true, if the value of [flags] contains [HeaderFlag.PAYLOAD_IS_ENCRYPTED] and else false
     */
    private val hasPayloadIsEncryptedFlag: Boolean
        get() = flags.contains(HeaderFlag.PAYLOAD_IS_ENCRYPTED)
}
