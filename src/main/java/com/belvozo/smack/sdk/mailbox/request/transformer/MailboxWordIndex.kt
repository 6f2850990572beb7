/*
 * Fixed word positions in the mailbox, turned into addresses by mailbox.wordAddress when requests
 * are built.
 */
package com.belvozo.smack.sdk.mailbox.request.transformer

/**
 * Mailbox word indexes
 */
object MailboxWordIndex {
    const val CALL_APP_FUNCTION_WORD_INDEX: Int = 0
    const val HEADER_WORD_INDEX: Int = 1
    /**
     * Encrypted payloads are written from this word onward, covering the seed, data point and data
     * words.
     */
    const val ENCRYPTION_SEED_WORD_INDEX: Int = 2
    const val DATA_POINT_WORD_INDEX: Int = 3
    const val DATA_WORD_INDEX: Int = 4
}
