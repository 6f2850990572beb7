package com.belvozo.smack.sdk.mailbox

import com.belvozo.smack.sdk.mailbox.datapoint.DataPoint
import com.belvozo.smack.sdk.smack.charge.ChargeLevel
import com.belvozo.smack.sdk.smack.response.SmackResponse
import kotlinx.coroutines.flow.Flow

/**
 * The SmAcK mailbox: its words, its data points and the application functions behind it.
 */
interface MailboxApi {
    /** The mailbox of the connected SmAcK, null while none is connected. */
    val mailbox: Flow<SmackMailbox?>

    /**
     * The index counts words from the mailbox start, not absolute word addresses.
     */
    suspend fun readWord(mailbox: SmackMailbox, index: Int): ByteArray

    suspend fun writeWord(mailbox: SmackMailbox, word: ByteArray, index: Int): SmackResponse

    /**
     * Reads a data point; [bufferSize] defaults to the size of its data type, and with a [key] the
     * request and the answer are encrypted.
     */
    suspend fun readDataPoint(
        mailbox: SmackMailbox,
        dataPoint: DataPoint,
        bufferSize: Byte? = null,
        key: ByteArray? = null,
    ): ByteArray

    /** Writes a data point, encrypted with [lockKey] when one is given. */
    suspend fun writeDataPoint(
        mailbox: SmackMailbox,
        dataPoint: DataPoint,
        data: ByteArray,
        lockKey: ByteArray? = null,
    ): List<SmackResponse>

    /**
     * Marks the words written so far as one complete message for the SmAcK to process.
     */
    suspend fun sendMailboxMessageValidCommand(): SmackResponse

    /**
     * Without a key, the request and the answer go unencrypted.
     */
    suspend fun getFirmwareName(mailbox: SmackMailbox, encryptionDecryptionKey: ByteArray? = null): String

    suspend fun getFirmwareVersion(mailbox: SmackMailbox, encryptionDecryptionKey: ByteArray? = null): String

    /**
     * UID is a double-word data point; a ULong holds its 64 bits unsigned.
     */
    suspend fun getUid(mailbox: SmackMailbox): ULong

    suspend fun getChargeLevel(mailbox: SmackMailbox, encryptionDecryptionKey: ByteArray? = null): ChargeLevel

    /** Calls the application function [index] with [data] written after its word. */
    suspend fun callAppFunction(mailbox: SmackMailbox, index: Byte, data: ByteArray = byteArrayOf()): List<SmackResponse>
}
