/*
 * Builds the header word to write at the given address: the payload size comes first, then every
 * passed flag merged into one value, and the constructor hands both to WriteWordSmackRequest.
 */
package com.belvozo.smack.sdk.mailbox.request

import com.belvozo.smack.sdk.mailbox.HeaderFlag
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions
import com.belvozo.smack.sdk.smack.request.WriteWordSmackRequest

/**
 * Represents a header request that writes the payload size followed by the combined header flags.
 */
class HeaderRequest internal constructor(
        wordAddress: ByteArray,
        dataSize: UShort,
        vararg flags: HeaderFlag
) : WriteWordSmackRequest(
        wordAddress,
        createWord(dataSize, *flags)
) {
    companion object {
        private fun createWord(dataSize: UShort, vararg flags: HeaderFlag): ByteArray {
            with(ByteArrayWordExtensions) {
                // The flags are combined before conversion, so a flag passed twice contributes its
                // bits only once.
                val flagBytes = HeaderFlag.bitwiseOr(*flags).toHalfWord()
                // The size bytes come before the flag bytes in the word.
                return dataSize.toHalfWord() + flagBytes
            }
        }
    }
}
