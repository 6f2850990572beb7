/*
 * Drives a lock over NFC by writing and reading numbered data points through the lock's mailbox,
 * with most writes keyed by a 16-byte key. setLockKey, setSupervisorKey, saveTag, saveConfig and
 * resetLock each first call initializeSession, which writes the session type, then the date, then
 * the user name, before anything else reaches the lock. Key changes then write the new key, read
 * back an encrypted check value to confirm the lock id, and only then send a store command. Tag
 * and config saves send indexed chunks, each followed by a store command whose outcome is read
 * from the operate-result data point. readTag walks indices until the lock reports a zero size,
 * and control triggers an action and then polls until progress reaches 100.
 */
package com.belvozo.smack.sdk.application.lock

import com.belvozo.smack.sdk.application.lock.datapoint.LockControl
import com.belvozo.smack.sdk.application.lock.datapoint.LockDataPoint
import com.belvozo.smack.sdk.application.lock.datapoint.LockKeyStoreCommand
import com.belvozo.smack.sdk.application.lock.datapoint.SessionType
import com.belvozo.smack.sdk.application.lock.key.KeyGenerator
import com.belvozo.smack.sdk.application.lock.key.LockKey
import com.belvozo.smack.sdk.application.lock.key.StringPasswordExtensions.passwordToByteArray
import com.belvozo.smack.sdk.application.lock.validator.CalriFenValidator
import com.belvozo.smack.sdk.application.lock.validator.StringUserNameExtensions.userNameToByteArray
import com.belvozo.smack.sdk.cryptography.Cryptography
import com.belvozo.smack.sdk.mailbox.MailboxApi
import com.belvozo.smack.sdk.mailbox.response.DataPointResponse
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.doubleWordToLong
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.toByte
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.toDoubleWord
import com.belvozo.smack.sdk.nfc.communication.toHexString
import com.belvozo.smack.sdk.smack.SmackClient

/**
 * Holds no session state of its own; every call takes the lock and key it needs, so a session
 * opened by initializeSession is not remembered between calls.
 */
class CalriFenController(
    private val smackClient: SmackClient,
    private val mailboxApi: MailboxApi
) {

    private val validator = CalriFenValidator()

    suspend fun initializeSession(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        lockKey: ByteArray,
        sessionType: SessionType
    ) {
        val dateByteArray = dateTimeInSeconds.toDoubleWord()
        validator.validateUserNameOrThrow(userName)
        val nameByteArray = userName.userNameToByteArray()
        smackClient.nfcLogger.logVerbose("Initializing Session with SessionType ${sessionType.name} (${sessionType.value.toHexString()}). Date: $dateTimeInSeconds = ${dateByteArray.toHexString()}. User: $userName = ${nameByteArray.toHexString()}")

        writeSessionType(lock, sessionType)
        writeAccessDate(lock, dateByteArray, lockKey)
        writeAccessUserName(lock, nameByteArray, lockKey)
    }

    private suspend fun writeAccessUserName(
        lock: Lock,
        nameByteArray: ByteArray,
        lockKey: ByteArray
    ) {
        mailboxApi.writeDataPoint(
            lock.mailbox,
            LockDataPoint.USER_NAME,
            nameByteArray,
            lockKey
        )
    }

    private suspend fun writeAccessDate(
        lock: Lock,
        dateByteArray: ByteArray,
        lockKey: ByteArray
    ) {
        mailboxApi.writeDataPoint(lock.mailbox, LockDataPoint.DATE, dateByteArray, lockKey)
    }

    /**
     * This is the only write in session setup that passes no key argument.
     */
    private suspend fun writeSessionType(lock: Lock, sessionType: SessionType) {
        mailboxApi.writeDataPoint(lock.mailbox, LockDataPoint.USER_SELECT, sessionType.value)
    }

    /**
     * Derives the new lock key from the lock id and password, opens a supervisor session, and
     * writes the new key encrypted with the supervisor key. The lock id is then confirmed with the
     * new key, and only after that is the store command sent; a failed check throws before the
     * store. Returns the new key so the caller can open later sessions with it.
     */
    suspend fun setLockKey(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String,
        password: String
    ): LockKey {
        smackClient.nfcLogger.logVerbose("Setting up brand new lock...")
        val supervisorLockKey = supervisorKey.passwordToByteArray().copyOf(16) // Truncated or zero-padded to 16 bytes
        val lockKey = KeyGenerator.generateKey(lock.lockId, password).byteArray
        initializeSession(
            lock,
            userName,
            dateTimeInSeconds,
            supervisorLockKey,
            SessionType.SUPERVISOR
        )
        // The check must come after the write, because the lock's check value is decrypted with
        // the key just written.
        writeLockKey(lock, lockKey, supervisorLockKey)
        validateLockId(lock, lockKey, supervisorLockKey)
        storeLockKey(lock, supervisorLockKey)
        smackClient.nfcLogger.logVerbose("Successfully generated and set a new lock key.")
        return LockKey(lockKey)
    }

    /**
     * Follows the same path as setLockKey, but the new key is the new supervisor password's bytes,
     * cut or padded to 16. Validation decrypts with that new key, and the store uses the
     * supervisor variant of the store command.
     */
    suspend fun setSupervisorKey(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String,
        newSupervisorKey: String
    ): LockKey {
        smackClient.nfcLogger.logVerbose("SmackNfc -> Setting newSupervisorKey: $userName")
        val supervisorLockKey = supervisorKey.passwordToByteArray().copyOf(16)
        val newSupervisorLockKey = newSupervisorKey.passwordToByteArray().copyOf(16)
        initializeSession(
            lock,
            userName,
            dateTimeInSeconds,
            supervisorLockKey,
            SessionType.SUPERVISOR
        )
        writeLockKey(lock, newSupervisorLockKey, supervisorLockKey)
        validateLockId(lock, newSupervisorLockKey, supervisorLockKey)
        storeSupervisorLockKey(lock, supervisorLockKey)
        return LockKey(newSupervisorLockKey)
    }

    /**
     * Returns the number of chunks both written and stored, which is 0 for an empty list, though
     * session setup still runs. Each chunk's position becomes its one-byte index, so positions
     * above 255 wrap: 300 is sent as 44.
     */
    suspend fun saveTag(
        lock: Lock,
        tagChunks: List<ByteArray>,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String
    ): Int {
        val supervisorLockKey = supervisorKey.passwordToByteArray().copyOf(16)
        initializeSession(
            lock,
            userName,
            dateTimeInSeconds,
            supervisorLockKey,
            SessionType.SUPERVISOR
        )
        // Counts chunks that completed, so the return value equals the position of the first
        // failing chunk.
        var index = 0
        var failed = false
        for (data in tagChunks) {
            writeCustomTag(lock, index, data, supervisorLockKey)
            // storeText returns 0 on success and throws otherwise, so a failed store
            // propagates as an exception; the failed flag and its log line are reached only if it
            // returns non-zero.
            if (storeText(lock, supervisorLockKey, 1) != 0) {
                failed = true
                break
            }
            index++
        }

        if (failed) {
            smackClient.nfcLogger.logInfo("SmackNfc -> saveTag, failed")
        }
        smackClient.nfcLogger.logVerbose("SmackNfc -> finished write tag, wrote chunks: $index")
        return index
    }

    /**
     * Mirrors saveTag chunk for chunk and differs only in the text type passed to storeText.
     */
    suspend fun saveConfig(
        lock: Lock,
        configChunks: List<ByteArray>,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String
    ): Int {
        val supervisorLockKey = supervisorKey.passwordToByteArray().copyOf(16)
        initializeSession(
            lock,
            userName,
            dateTimeInSeconds,
            supervisorLockKey,
            SessionType.SUPERVISOR
        )
        var index = 0
        var failed = false
        for (data in configChunks) {
            writeCustomTag(lock, index, data, supervisorLockKey)
            // Text type 2 selects the second LOCK_KEY_STORE command in storeText; any type
            // other than 1 gets that command.
            if (storeText(lock, supervisorLockKey, 2) != 0) {
                failed = true
                break
            }
            index++
        }

        if (failed) {
            smackClient.nfcLogger.logInfo("SmackNfc -> saveConfig, failed")
        }
        smackClient.nfcLogger.logVerbose("SmackNfc -> finished write config, wrote chunks: $index")
        return index
    }

    /**
     * Reads without opening a session and passes a null key for every write and read. Chunks are
     * appended in index order into one array.
     */
    suspend fun readTag(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String
    ): ByteArray {
        var result = byteArrayOf()
        var index = 0

        // Stops at the first index whose size is 0. The size is taken as unsigned, so a reported
        // 0x80 counts as 128 and continues the loop.
        while (true) {
            val bufferSize = readTagBufSize(lock, index, null)
            if (bufferSize > 0) {
                val readResult = readCustomTag(lock, index, null)
                result += readResult
                index++
            } else {
                break
            }
        }

        smackClient.nfcLogger.logVerbose("SmackNfc -> finished read tag, index: $index")
        return result
    }

    /**
     * Opens a supervisor session, sends flag as a single byte, so 257 is sent as 1, then sends a
     * fixed store command and reads the operate result. Any non-zero error code throws.
     */
    suspend fun resetLock(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String,
        flag: Int
    ) {
        val supervisorLockKey = supervisorKey.passwordToByteArray().copyOf(16)
        initializeSession(
            lock,
            userName,
            dateTimeInSeconds,
            supervisorLockKey,
            SessionType.SUPERVISOR
        )

        mailboxApi.writeDataPoint(
            lock.mailbox, LockDataPoint.RESET_LOCK,
            byteArrayOf(flag.toByte()),
            supervisorLockKey
        )

        smackClient.nfcLogger.logInfo("SmackNfc -> resetLock, send flag success $flag")

        val lockKeyStoreCommand = byteArrayOf(0x33, 0x68, 0x27, 0xF5.toByte())

        mailboxApi.writeDataPoint(
            lock.mailbox, LockDataPoint.LOCK_KEY_STORE, lockKeyStoreCommand,
            supervisorLockKey
        )

        // The result is read straight after the store command, with no wait in between.
        val response = getResetLockResult(lock, supervisorLockKey)

        // Any non-zero error code counts as failure, including 0x80 to 0xFF, which the signed byte
        // gives as negative values.
        if (response.errorCode.toInt() != 0) {
            throw IllegalStateException("operate failed, result: ${response.errorCode.toInt()}")
        }

    }

    /**
     * Selects the slot by writing its index, then reads CUSTOM_TAG_SIZE and converts it to a byte.
     * Returns that byte as 0 to 255, so a byte of -1 becomes 255.
     */
    private suspend fun readTagBufSize(
        lock: Lock,
        dataIndex: Int,
        supervisorLockKey: ByteArray?
    ): Int {
        mailboxApi.writeDataPoint(
            lock.mailbox, LockDataPoint.CUSTOM_TAG_INDEX,
            byteArrayOf(dataIndex.toByte()),
            supervisorLockKey
        )
        val bufferSize: Byte = mailboxApi.readDataPoint(lock.mailbox, LockDataPoint.CUSTOM_TAG_SIZE).toByte()
        smackClient.nfcLogger.logInfo("SmackNfc -> readTag, read buffer size success: $bufferSize")
        return bufferSize.toInt() and 0xff
    }

    /**
     * Writes the index before the chunk, the same order readCustomTag and readTagBufSize use to
     * address a slot.
     */
    private suspend fun writeCustomTag(
        lock: Lock,
        dataIndex: Int,
        data: ByteArray,
        supervisorLockKey: ByteArray
    ) {
        mailboxApi.writeDataPoint(
            lock.mailbox, LockDataPoint.CUSTOM_TAG_INDEX,
            byteArrayOf(dataIndex.toByte()),
            supervisorLockKey
        )

        smackClient.nfcLogger.logInfo("SmackNfc -> saveTag, send index success $dataIndex")

        mailboxApi.writeDataPoint(lock.mailbox, LockDataPoint.CUSTOM_TAG, data, supervisorLockKey)
        smackClient.nfcLogger.logInfo("SmackNfc -> saveTag, send chunk data success: ${data.toHexString()}")
    }

    private suspend fun readCustomTag(
        lock: Lock,
        dataIndex: Int,
        supervisorLockKey: ByteArray?
    ): ByteArray {
        mailboxApi.writeDataPoint(
            lock.mailbox, LockDataPoint.CUSTOM_TAG_INDEX,
            byteArrayOf(dataIndex.toByte()),
            supervisorLockKey
        )
        smackClient.nfcLogger.logInfo("SmackNfc -> readTag, send index success $dataIndex")

        // Passes 0x80, which as a signed Byte is -128, in the position validateLockId names
        // bufferSize. The size from readTagBufSize only decides whether to keep reading.
        val result = mailboxApi.readDataPoint(
            lock.mailbox,
            LockDataPoint.CUSTOM_TAG,
            0x80.toByte(),
            supervisorLockKey
        )

        smackClient.nfcLogger.logInfo("SmackNfc -> readTag, index: $dataIndex, result: ${result.toHexString()}")
        return result
    }

    /**
     * Type 1 picks the first command and every other value picks the second. It writes the command
     * to LOCK_KEY_STORE, reads the 8-byte operate result unkeyed, and returns 0 when the error
     * code is 0.
     */
    private suspend fun storeText(
        lock: Lock,
        supervisorLockKey: ByteArray,
        textType: Int
    ): Int {
        val opByte: ByteArray = if (textType == 1) {
            byteArrayOf(0x6F, 0x5A, 0x11, 0xB3.toByte())
        } else {
            byteArrayOf(0xC6.toByte(), 0xDF.toByte(), 0x54, 0xEB.toByte())
        }

        mailboxApi.writeDataPoint(lock.mailbox, LockDataPoint.LOCK_KEY_STORE, opByte, supervisorLockKey)

        val result = mailboxApi.readDataPoint(
            lock.mailbox, LockDataPoint.OPERATE_RESULT, operationResultBufferSize
        )
        val response = DataPointResponse(result)

        smackClient.nfcLogger.logInfo("SmackNfc -> saveTag, result: ${response.errorCode.toInt()}")

        if (response.errorCode.toInt() == 0) {
            return 0
        } else {
            // The message masks the code to unsigned while the log line above shows it signed, so
            // a byte of -2 is logged as -2 and thrown as 254.
            throw IllegalStateException("Operate failed, result: ${response.errorCode.toInt() and 0xff}")
        }

    }

    /**
     * Reads the 8-byte operate result without a key and wraps it. The caller decides what a
     * non-zero code means.
     */
    private suspend fun getResetLockResult(
        lock: Lock,
        supervisorLockKey: ByteArray
    ): DataPointResponse {
        val rawData = mailboxApi.readDataPoint(
            lock.mailbox, LockDataPoint.OPERATE_RESULT, operationResultBufferSize
        )
        val response = DataPointResponse(rawData)
        smackClient.nfcLogger.logInfo("SmackNfc -> saveTag, result: ${response.errorCode.toInt()}")
        return response
    }

    private suspend fun writeLockKey(
        lock: Lock,
        lockKey: ByteArray,
        supervisorKey: ByteArray
    ) {
        mailboxApi.writeDataPoint(
            lock.mailbox, LockDataPoint.LOCK_KEY, lockKey, supervisorKey
        )
    }

    /**
     * Reads 16 bytes from LOCK_KEY_CHECK using the supervisor key and decrypts them with the key
     * just written. The first 8 bytes are taken as the lock id, and the validator throws if it
     * does not match the lock.
     */
    private suspend fun validateLockId(
        lock: Lock,
        lockKey: ByteArray,
        supervisorKey: ByteArray
    ) {
        val resultData = mailboxApi.readDataPoint(
            lock.mailbox,
            LockDataPoint.LOCK_KEY_CHECK,
            bufferSize = 0x10,
            supervisorKey,
        )
        val decryptedResult = Cryptography.decrypt16Byte(resultData, lockKey)
        val lockId = decryptedResult.sliceArray(0 until 8).doubleWordToLong()
        validator.validateLockIdOrThrow(lock, lockId)
    }

    /**
     * Differs from storeSupervisorLockKey only in sending LockKeyStoreCommand.value instead of
     * supervisorValue.
     */
    private suspend fun storeLockKey(lock: Lock, supervisorKey: ByteArray) {
        mailboxApi.writeDataPoint(
            lock.mailbox, LockDataPoint.LOCK_KEY_STORE,
            LockKeyStoreCommand.value,
            supervisorKey
        )
    }

    private suspend fun storeSupervisorLockKey(lock: Lock, supervisorKey: ByteArray) {
        mailboxApi.writeDataPoint(
            lock.mailbox, LockDataPoint.LOCK_KEY_STORE,
            LockKeyStoreCommand.supervisorValue,
            supervisorKey
        )
    }

    /**
     * Writes the same control value to ARM and then CONTROL, both with lockKey, then blocks in the
     * progress loop. Returns the distinct status codes seen while the action runs.
     */
    suspend fun control(lock: Lock, control: LockControl, lockKey: ByteArray): List<Int> {
        mailboxApi.writeDataPoint(lock.mailbox, LockDataPoint.ARM, control.value, lockKey)
        mailboxApi.writeDataPoint(lock.mailbox, LockDataPoint.CONTROL, control.value, lockKey)
        return waitForControlProgress(lock, lockKey)
    }

    /**
     * Each pass reads progress with lockKey and the status byte from the unkeyed operate result. A
     * status is recorded only when it differs from the previous one, and since tracking starts at
     * 0, a leading 0 status is never recorded. Example: statuses 0, 0, 3, 3, 5 with final 5 give
     * [3, 5]. The loop ends only when progress reaches HUNDRED_PERCENT or a read throws.
     */
    private suspend fun waitForControlProgress(lock: Lock, lockKey: ByteArray): List<Int> {
        val statusList = mutableListOf<Int>()
        var statusUpdate = 0
        var finalStatusResult: ByteArray
        while (true) {
            val progressResult = mailboxApi.readDataPoint(
                lock.mailbox, LockDataPoint.CONTROL_PROGRESS, key = lockKey
            )
            val progressUpdate = progressResult.toByte()

            val statusResult = mailboxApi.readDataPoint(
                lock.mailbox, LockDataPoint.OPERATE_RESULT, operationResultBufferSize
            )
            // Byte 4 of the operate result holds the status. The comparison uses the signed value
            // while the list stores it masked, so 0xF0 is compared as -16 and added as 240.
            val currentStatus = statusResult[4].toInt()

            smackClient.nfcLogger.logVerbose("Control progress: $progressUpdate, status: $currentStatus")

            if (currentStatus != statusUpdate) {
                statusList.add(currentStatus and 0xff)
                statusUpdate = currentStatus
            }

            if (progressUpdate >= HUNDRED_PERCENT) {
                finalStatusResult = mailboxApi.readDataPoint(
                    lock.mailbox, LockDataPoint.OPERATE_RESULT, operationResultBufferSize
                )
                break
            }
        }

        // The extra read after 100 percent catches a status that changed after the last poll.
        val finalStatus = finalStatusResult[4].toInt()
        if (finalStatus != statusUpdate) {
            statusList.add(finalStatus and 0xff)
        }

        return statusList
    }

    /**
     * operationResultBufferSize is the 8-byte length used by every operate-result read here.
     */
    companion object {
        const val HUNDRED_PERCENT = 100
        private val operationResultBufferSize = 0x08.toByte()
    }
}
