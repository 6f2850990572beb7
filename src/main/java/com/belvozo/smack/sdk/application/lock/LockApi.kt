package com.belvozo.smack.sdk.application.lock

import com.belvozo.smack.sdk.application.lock.history.HistoryItem
import com.belvozo.smack.sdk.application.lock.key.LockKey
import com.belvozo.smack.sdk.application.lock.motorcontrol.MotorControlParameters
import com.belvozo.smack.sdk.smack.charge.ChargeLevel
import kotlinx.coroutines.flow.Flow

/**
 * Interface to implement Lock APIs
 */
interface LockApi {
    /**
     * Lock object flow.
     * Emit a newly discovered lock to the objects flow.
     *
     * @return lock object
     */
    val lock: Flow<Lock?>

    /**
     * Initialize a session with the lock
     *
     * @param lock the lock which will receive the command.
     * @param userName the name of the user active with application
     * @param dateTimeInSeconds that provides the actual time in seconds for the synchronization
     * @param lockKey key related to the lock
     */
    suspend fun initializeSession(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        lockKey: LockKey
    )

    /**
     * Get firmware name
     *
     * @param lock the lock which will receive the command.
     * @param lockKey key related to the lock
     *
     * @return firmwareName
     */
    suspend fun getFirmwareName(lock: Lock, lockKey: LockKey): String

    /**
     * Get firmware version
     *
     * @param lock the lock which will receive the command.
     * @param lockKey key related to the lock
     *
     * @return firmwareVersion
     */
    suspend fun getFirmwareVersion(lock: Lock, lockKey: LockKey): String

    /**
     * Set Lock key
     *
     * @param lock the lock which will receive the command.
     * @param userName the name of the user active with application
     * @param dateTimeInSeconds that provides the actual time in seconds for the synchronization
     * @param supervisorKey key related to supervisor
     * @param password new password to be set for user
     */
    suspend fun setLockKey(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String,
        password: String
    ): LockKey

    /**
     * Validate password
     *
     * @param lock the lock which will receive the command.
     * @param userName the name of the user active with application
     * @param dateTimeInSeconds that provides the actual time in seconds for the synchronization
     * @param password lock key of the user
     */
    suspend fun validatePassword(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        password: String
    ): LockKey

    /**
     * Set Supervisor key
     *
     * @param lock the lock which will receive the command.
     * @param userName the name of the user active with application
     * @param dateTimeInSeconds that provides the actual time in seconds for the synchronization
     * @param supervisorKey key related to supervisor
     * @param newSupervisorKey new key of the supervisor
     */
    suspend fun setSupervisorKey(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String,
        newSupervisorKey: String
    ): LockKey

    /**
     * Reset lock
     *
     * @param lock the lock which will receive the command.
     * @param userName the name of the user active with application
     * @param dateTimeInSeconds that provides the actual time in seconds for the synchronization
     * @param supervisorKey key related to supervisor
     * @param flag reset flag
     */
    suspend fun resetLock(
        lock: Lock,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String,
        flag: Int
    )

    /**
     * Save configuration of the lock
     *
     * @param lock the lock which will receive the command.
     * @param configChunks list of configurations in chunks
     * @param userName the name of the user active with application
     * @param dateTimeInSeconds that provides the actual time in seconds for the synchronization
     * @param supervisorKey key related to supervisor
     *
     * @return The returned value is a status code related to the applied operation.
     */
    suspend fun saveConfig(
        lock: Lock,
        configChunks: List<ByteArray>,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String
    ): Int

    /**
     * Save user tag
     *
     * @param lock the lock which will receive the command.
     * @param tagChunks tag data in chunks.
     * @param userName the name of the user active with application.
     * @param dateTimeInSeconds that provides the actual time in seconds for the synchronization.
     * @param supervisorKey key related to supervisor.
     *
     * @return The returned value is a status code related to the applied operation.
     */
    suspend fun saveTag(
        lock: Lock,
        tagChunks: List<ByteArray>,
        userName: String,
        dateTimeInSeconds: Long,
        supervisorKey: String
    ): Int

    /**
     * Get battery charge level
     *
     * @param lock the lock which will receive the command.
     * @param lockKey key related to the lock
     *
     * @return The returned value is the charge level
     */
    suspend fun getChargeLevel(
        lock: Lock,
        lockKey: LockKey
    ): ChargeLevel

    /**
     * Get the lock history
     *
     * @param lock the lock which will receive the command.
     * @param lockKey key related to the lock
     *
     * @return The returned value is a list of history items
     */
    suspend fun getHistory(
        lock: Lock,
        lockKey: LockKey
    ): List<HistoryItem>

    /**
     * Lock devices
     *
     * @param lock the lock which will receive the command.
     * @param lockKey key related to the lock
     */
    suspend fun lock(lock: Lock, lockKey: LockKey): List<Int>

    /**
     * Unlock the lock
     *
     * @param lock the lock which will receive the command.
     * @param lockKey key related to the lock
     * @param autoRelock When lock is unlocked should lock be activated again
     */
    suspend fun unlock(lock: Lock, lockKey: LockKey, autoRelock: Boolean): List<Int>

    /**
     * Write motor control parameters
     *
     * @param lock the lock which will receive the command.
     * @param parameters parameters to be set
     * @param lockKey key related to the lock
     */
    suspend fun writeMotorControlParameters(
        lock: Lock,
        parameters: MotorControlParameters,
        lockKey: LockKey
    )

    /**
     * Read the tag object related to the lock
     *
     * @param lock the lock which will receive the command.
     * @param userName the name of the user active with application.
     * @param dateTimeInSeconds that provides the actual time in seconds for the synchronization.
     * @param supervisorKey key related to supervisor.
     *
     * @return tag to be read
     */
    suspend fun readTag(lock: Lock, userName: String, dateTimeInSeconds: Long, supervisorKey: String): ByteArray
}
