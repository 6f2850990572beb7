/*
 * Implements LockApi by turning a stream of mailboxes into Lock objects and passing each lock
 * operation to one of three controllers or straight to the mailbox API. Each emitted mailbox gets
 * four data-point reads before a Lock is built, and a null mailbox yields a null lock. Key-based
 * operations send the LockKey's bytes downward, while supervisor operations send the supervisor
 * key string with user name and time. All controllers are built on the same SmackClient and
 * MailboxApi as the reads here.
 */
package com.belvozo.smack.sdk.application.lock

import com.belvozo.smack.sdk.application.lock.datapoint.LockControl
import com.belvozo.smack.sdk.application.lock.datapoint.LockDataPoint
import com.belvozo.smack.sdk.application.lock.datapoint.LockHardwareInfo
import com.belvozo.smack.sdk.application.lock.datapoint.SessionType
import com.belvozo.smack.sdk.application.lock.datapoint.SupervisorCount
import com.belvozo.smack.sdk.application.lock.datapoint.UserCount
import com.belvozo.smack.sdk.application.lock.history.LockHistoryController
import com.belvozo.smack.sdk.application.lock.key.KeyGenerator
import com.belvozo.smack.sdk.application.lock.key.LockKey
import com.belvozo.smack.sdk.application.lock.motorcontrol.MotorControlParameters
import com.belvozo.smack.sdk.application.lock.motorcontrol.MotorController
import com.belvozo.smack.sdk.mailbox.MailboxApi
import com.belvozo.smack.sdk.mailbox.SmackMailbox
import com.belvozo.smack.sdk.mailbox.SmackMailboxApi
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.doubleWordToLong
import com.belvozo.smack.sdk.smack.SmackClient

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * When no mailboxApi is supplied, the default builds a SmackMailboxApi on the given client. Every
 * helper below then shares that instance.
 */
class CalriFenApi(
    private val smackClient: SmackClient,
    private val mailboxApi: MailboxApi = SmackMailboxApi(smackClient),
) : LockApi {
    /**
     * The controllers are created once, when this object is constructed. Each receives the same
     * client and mailbox API pair.
     */
    private val lockController: CalriFenController = CalriFenController(smackClient, mailboxApi)
    private val historyController: LockHistoryController =
        LockHistoryController(smackClient, mailboxApi)
    private val motorController: MotorController = MotorController(smackClient, mailboxApi)

    /**
     * Each mailbox emission runs initializeLock again, which repeats all four reads. A null
     * mailbox passes through as a null lock without any reads. The map step suspends while
     * reading, so downstream collectors see the Lock only after every read finishes.
     */
    override val lock: Flow<Lock?> = mailboxApi.mailbox.map {
        return@map it?.let { mailbox ->
            initializeLock(mailbox)
        }
    }

    /**
     * Reads happen in this order: hardware info, ID, user count, supervisor count. A read that
     * throws propagates out of the flow's map, and no Lock is emitted for that mailbox.
     */
    internal suspend fun initializeLock(mailbox: SmackMailbox): Lock {
        val lockTypeAndSerialNumber: Pair<Int, ULong> = getLockTypeAndSerialNumber(mailbox)
        val lockId = getLockId(mailbox)
        val isNewLock = isNewLock(mailbox)
        val isDefSupervisor = isDefSupervisor(mailbox)
        // The argument order differs from the read order. The serial number is read first but
        // passed last, after the two flags.
        return Lock(
            mailbox,
            lockId,
            lockTypeAndSerialNumber.first,
            isNewLock,
            isDefSupervisor,
            lockTypeAndSerialNumber.second,
        )
    }

    override suspend fun setLockKey(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String,
        password: String,
    ): LockKey {
        return lockController.setLockKey(
            lock,
            userName,
            dateTimeInSeconds,
            supervisorKey,
            password,
        )
    }

    override suspend fun setSupervisorKey(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String,
        newSupervisorKey: String,
    ) = lockController.setSupervisorKey(
        lock,
        userName,
        dateTimeInSeconds,
        supervisorKey,
        newSupervisorKey,
    )

    override suspend fun validatePassword(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        password: String,
    ): LockKey {
        // The key depends only on the lock ID and the password. The same password therefore gives
        // the same key for a given lock. If initializeSession throws, the key is never returned.
        val generatedKey = KeyGenerator.generateKey(lock.lockId, password)

        initializeSession(lock, userName, dateTimeInSeconds, generatedKey)
        return generatedKey
    }

    override suspend fun initializeSession(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        lockKey: LockKey,
    ) {
        // This path always opens a USER session with the key's raw bytes. Supervisor operations
        // take the supervisor key string and go through other lockController methods instead.
        lockController.initializeSession(
            lock,
            userName,
            dateTimeInSeconds,
            lockKey.byteArray,
            SessionType.USER,
        )
    }

    /**
     * The firmware and charge queries skip the controllers. They call mailboxApi directly with the
     * lock's mailbox and the key bytes.
     */
    override suspend fun getFirmwareName(lock: Lock, lockKey: LockKey) =
        mailboxApi.getFirmwareName(lock.mailbox, lockKey.byteArray)

    override suspend fun getFirmwareVersion(lock: Lock, lockKey: LockKey) =
        mailboxApi.getFirmwareVersion(lock.mailbox, lockKey.byteArray)

    override suspend fun getChargeLevel(lock: Lock, lockKey: LockKey) =
        mailboxApi.getChargeLevel(lock.mailbox, lockKey.byteArray)

    override suspend fun lock(lock: Lock, lockKey: LockKey): List<Int> {
        smackClient.nfcLogger.logVerbose("Locking...")
        // The controller's List<Int> is returned unchanged.
        return lockController.control(lock, LockControl.LOCK, lockKey.byteArray)
    }

    override suspend fun unlock(lock: Lock, lockKey: LockKey, autoRelock: Boolean): List<Int> {
        smackClient.nfcLogger.logVerbose("Unlocking...")
        // autoRelock only chooses UNLOCK_RELOCK over UNLOCK. Both branches return the controller's
        // result as it is.
        return if (autoRelock) {
            lockController.control(lock, LockControl.UNLOCK_RELOCK, lockKey.byteArray)
        } else {
            lockController.control(lock, LockControl.UNLOCK, lockKey.byteArray)
        }
    }

    /**
     * The history controller receives the whole LockKey, while control and motor calls receive
     * only its byte array.
     */
    override suspend fun getHistory(lock: Lock, lockKey: LockKey) =
        historyController.getLockHistory(lock, lockKey)

    override suspend fun writeMotorControlParameters(
        lock: Lock,
        parameters: MotorControlParameters,
        lockKey: LockKey,
    ) { motorController.writeMotorControlParameters(lock, parameters, lockKey.byteArray) }

    override suspend fun saveTag(
        lock: Lock,
        tagChunks: List<ByteArray>,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String,
    ) = lockController.saveTag(
        lock,
        tagChunks,
        userName,
        dateTimeInSeconds,
        supervisorKey,
    )

    override suspend fun readTag(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String,
    ) = lockController.readTag(
        lock,
        userName,
        dateTimeInSeconds,
        supervisorKey,
    )

    override suspend fun saveConfig(
        lock: Lock,
        configChunks: List<ByteArray>,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String,
    ) = lockController.saveConfig(
        lock,
        configChunks,
        userName,
        dateTimeInSeconds,
        supervisorKey,
    )

    override suspend fun resetLock(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String,
        flag: Int,
    ) = lockController.resetLock(
        lock,
        userName,
        dateTimeInSeconds,
        supervisorKey,
        flag,
    )

    private suspend fun getLockId(mailbox: SmackMailbox): Long {
        val bytes = mailboxApi.readDataPoint(mailbox, LockDataPoint.LOCK_ID)
        // The raw bytes are decoded as a double word into a Long. This is the lockId that
        // validatePassword later feeds to KeyGenerator.
        val lockId = bytes.doubleWordToLong()
        smackClient.nfcLogger.logVerbose("Received lock ID: $lockId for mailbox $mailbox")
        return lockId
    }

    private suspend fun isNewLock(mailbox: SmackMailbox): Boolean {
        // with(UserCount) brings the toUserCount conversion into scope for the raw bytes.
        val userCount =
            with(UserCount) { mailboxApi.readDataPoint(mailbox, LockDataPoint.USER_COUNT).toUserCount() }
        smackClient.nfcLogger.logVerbose(
            "Received userCount: $userCount -> isNew = ${userCount.isNewLock}",
        )
        return userCount.isNewLock
    }

    /**
     * Reads the LOCK_INFO data point with an extra length byte of 8, unlike the other reads. The
     * result pairs the lock type (as Int) with the hardware serial number, which initializeLock
     * passes to Lock as its serial number (sn).
     */
    private suspend fun getLockTypeAndSerialNumber(mailbox: SmackMailbox): Pair<Int, ULong> {
        val lockHardwareInfo = LockHardwareInfo(
            mailboxApi.readDataPoint(
                mailbox,
                LockDataPoint.LOCK_INFO,
                8,
            ),
        )
        val lockType = lockHardwareInfo.lockType
        smackClient.nfcLogger.logVerbose("Received lockType: $lockType")
        return Pair(lockType.toInt(), lockHardwareInfo.sn)
    }

    private suspend fun isDefSupervisor(mailbox: SmackMailbox): Boolean {
        // This uses the same pattern as isNewLock. The default-supervisor flag comes from the
        // SU_COUNT data point rather than the user count.
        val supervisorCount = with(SupervisorCount) {
            mailboxApi.readDataPoint(mailbox, LockDataPoint.SU_COUNT).toSupervisorCount()
        }
        smackClient.nfcLogger.logVerbose(
            "Received supervisorCount: $supervisorCount -> isDefSupervisor = ${supervisorCount.isDefSupervisor}",
        )
        return supervisorCount.isDefSupervisor
    }
}
