package com.belvozo.smack.sdk.application.lock.history

import com.belvozo.smack.sdk.application.lock.Lock
import com.belvozo.smack.sdk.application.lock.datapoint.LockDataPoint
import com.belvozo.smack.sdk.application.lock.key.LockKey
import com.belvozo.smack.sdk.mailbox.MailboxApi
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.doubleWordToLong
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.toByte
import com.belvozo.smack.sdk.smack.SmackClient

/**
 * One entry of the lock's history: what was done ([type], the control value), by whom and when
 * (seconds, as the session's date).
 */
data class HistoryItem(val type: Int, val userName: String, val timestamp: Long)

/**
 * Reads the lock's history: the entry count, then each entry selected by index. An entry is the
 * type byte, the date as a double word and the user name.
 */
class LockHistoryController(
    private val smackClient: SmackClient,
    private val mailboxApi: MailboxApi,
) {
    suspend fun getLockHistory(lock: Lock, lockKey: LockKey): List<HistoryItem> {
        val key = lockKey.byteArray
        // The count byte is read unsigned, so 0xFF means 255 entries, not -1.
        val count = mailboxApi.readDataPoint(lock.mailbox, LockDataPoint.HISTORY_COUNT, key = key).toByte().toInt() and 0xff
        // Each entry is selected by writing its index and only then read, so the read must follow
        // the write. index.toByte() keeps the low 8 bits, which is enough for indices up to 254.
        return (0 until count).map { index ->
            mailboxApi.writeDataPoint(lock.mailbox, LockDataPoint.HISTORY_INDEX, byteArrayOf(index.toByte()), key)
            val entry = mailboxApi.readDataPoint(lock.mailbox, LockDataPoint.HISTORY_ENTRY, ENTRY_SIZE_BYTES, key)
            HistoryItem(
                type = entry[0].toInt() and 0xff,
                userName = entry.copyOfRange(NAME_OFFSET, entry.size).toString(Charsets.UTF_8),
                timestamp = entry.copyOfRange(1, NAME_OFFSET).doubleWordToLong(),
            )
        }.also { smackClient.nfcLogger.logVerbose("Read ${it.size} history entries.") }
    }

    companion object {
        /**
         * Byte 0 is the type, bytes 1 to 8 the date, and bytes from 9 on the name: 1 + 8 = 9.
         */
        const val NAME_OFFSET = 9
        /** Type, date and a user name of at most 40 bytes. */
        const val ENTRY_SIZE_BYTES: Byte = 49
    }
}
