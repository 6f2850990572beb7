/*
 * Turns a requested lock action into a stream of LockViewState values for NFC locks. Callers put a
 * LockAction into targetLockAction, which is combined with the SDK's current lock and passed
 * through transformLatest, so each new action or lock cancels the running block and starts over.
 * For a known lock with a key, a session is opened, the lock is charged if needed, the operation
 * runs, success is emitted and the action returns to IDLE. Between operations a loop polls the
 * lock every KEEP_ALIVE_DELAY ms to keep the link open. Errors become error states unless the
 * action is IDLE or already succeeded, and the flow then restarts unless it was cancelled.
 */
package com.calrifen.model

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.TagLostException
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.belvozo.smack.sdk.SmackSdk
import com.belvozo.smack.sdk.application.lock.Lock
import com.belvozo.smack.sdk.application.lock.datapoint.LockDataPoint
import com.belvozo.smack.sdk.application.lock.key.LockKey
import com.belvozo.smack.sdk.mailbox.exception.WrongKeyException
import com.belvozo.smack.sdk.smack.charge.ChargeLevel
import com.calrifen.model.LockActionNdefExtensions.NDEF_PREFIX
import com.calrifen.model.LockActionNdefExtensions.assembleNdefMessage
import com.calrifen.model.LockActionNdefExtensions.toPaddedByteArray
import com.calrifen.model.LockViewStateEmitterExtensions.emitAuthNeeded
import com.calrifen.model.LockViewStateEmitterExtensions.emitCharging
import com.calrifen.model.LockViewStateEmitterExtensions.emitConnected
import com.calrifen.model.LockViewStateEmitterExtensions.emitConnecting
import com.calrifen.model.LockViewStateEmitterExtensions.emitError
import com.calrifen.model.LockViewStateEmitterExtensions.emitIdle
import com.calrifen.model.LockViewStateEmitterExtensions.emitLocking
import com.calrifen.model.LockViewStateEmitterExtensions.emitLogin
import com.calrifen.model.LockViewStateEmitterExtensions.emitReadTag
import com.calrifen.model.LockViewStateEmitterExtensions.emitReadingLockHistory
import com.calrifen.model.LockViewStateEmitterExtensions.emitReadingLockInfo
import com.calrifen.model.LockViewStateEmitterExtensions.emitResetLock
import com.calrifen.model.LockViewStateEmitterExtensions.emitSavingLockKey
import com.calrifen.model.LockViewStateEmitterExtensions.emitSavingSupervisorKey
import com.calrifen.model.LockViewStateEmitterExtensions.emitSuccess
import com.calrifen.model.LockViewStateEmitterExtensions.emitUnknownLock
import com.calrifen.model.LockViewStateEmitterExtensions.emitUnlocking
import com.calrifen.model.LockViewStateEmitterExtensions.emitWriteConfig
import com.calrifen.model.LockViewStateEmitterExtensions.emitWriteTag
import com.calrifen.util.LocalDateTimeExtensions.convertToLongUtcSeconds
import com.calrifen.util.LockKeyExtensions.toHexString
import com.calrifen.util.StringExtensions.base64ToByteArray
import java.nio.charset.Charset
import java.util.Arrays
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.transformLatest
import org.threeten.bp.LocalDateTime

/**
 * smackSdk supplies the lock flow, the lock and mailbox APIs, the connection and the dispatcher
 * the pipeline runs on.
 */
internal class LockViewModel(
    private val reactContext: ReactApplicationContext,
    private val smackSdk: SmackSdk,
) : ViewModel() {

    private val TAG = "SmackNfc"
    /**
     * Last lock seen by the pipeline. A connected state is emitted only when the lock id changes,
     * and a disconnected state only while this is set.
     */
    private var currentLock: Lock? = null
    /**
     * Sole source of the requested operation. Assigning a new value restarts toLockState for the
     * latest lock, unless the new value equals the old one. Fields changed in place on the current
     * object (userName, lockKey, action) are seen by later reads but do not restart anything.
     */
    private val targetLockAction = MutableStateFlow<LockAction>(LockAction(Action.IDLE))
    /**
     * Set to false at the start of each run and to true right after emitSuccess, so a failure
     * thrown later in the same run is not reported as an error.
     */
    private var isActionSuccess: Boolean = false

    /**
     * The LockViewState lock view is emitted as state changes occur. It is built once, so every
     * reader shares one collection of the lock action pipeline.
     */
    val viewState: SharedFlow<LockViewState> by lazy {
        // viewState is lazy, so lockViewStateFlow, declared further down, is initialised before it
        // is read here. onStart gives each fresh collection an idle state first.
        // WhileSubscribed(0, 0) stops the upstream as soon as the last subscriber leaves, and a
        // later subscriber starts it again from idle.
        lockViewStateFlow.onStart { emit(
            LockViewState(
                LockStatus.STATUS_IDLE,
                null,
                Action.IDLE
            )
        ) }.distinctUntilChanged().shareIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(0, 0),
        )
    }

    /**
     * Sets an action that needs no password or supervisor key, keeping the current user and key.
     * LOGIN and the two key-saving actions are rejected here because their handlers cast to auth
     * subtypes that a plain LockAction is not.
     */
    fun setAction(action: Action) {
        if (action == Action.LOGIN || action == Action.SAVE_LOCK_KEY || action == Action.SAVE_SUPERVISOR_KEY) {
            throw IllegalArgumentException("not support")
        }
        // A new object is assigned so the StateFlow emits and the pipeline restarts, carrying over
        // the user and key.
        targetLockAction.value = LockAction(action, targetLockAction.value.userName, targetLockAction.value.lockKey)
        Log.i(TAG, "Lock action set to: $action")
    }

    /**
     * Used for actions whose handlers cast to LockAuthAction: LOGIN, SAVE_LOCK_KEY, CLEAR_HISTORY,
     * READ_TAG and RESET_LOCK. The current lock key is kept.
     */
    fun setAuthAction(
        action: Action,
        userName: String,
        password: String,
        supervisorKey: String?
    ) {
        targetLockAction.value = LockAuthAction(
            action,
            userName,
            targetLockAction.value.lockKey,
            password,
            supervisorKey
        )
        Log.i(TAG, "Lock action (Auth) set to: $action")
    }

    /**
     * Used for SAVE_SUPERVISOR_KEY, whose handler casts to SupervisorKeyAction. A non-empty
     * password also sets a new lock key authorised by newSupervisorKey.
     */
    fun setSupervisorKeyAction(
        action: Action,
        userName: String,
        password: String,
        supervisorKey: String,
        newSupervisorKey: String,
    ) {
        targetLockAction.value = SupervisorKeyAction(
            action,
            userName,
            targetLockAction.value.lockKey,
            password,
            supervisorKey,
            newSupervisorKey
        )
        Log.i(TAG, "Lock action (Supervisor) set to: $action")
    }

    /**
     * The action value comes from SaveTagAction itself. handleKnownLock casts to this type under
     * SAVE_TAG, so a tag write must be requested through this setter.
     */
    fun setSaveTagAction(
        userName: String,
        tag: String,
        supervisorKey: String,
    ) {
        targetLockAction.value = SaveTagAction(
            userName,
            targetLockAction.value.lockKey,
            supervisorKey,
            tag
        )
        Log.i(TAG, "Lock action (SaveTag) has set")
    }

    /**
     * content is Base64 text; doSaveConfig decodes it before writing.
     */
    fun setSaveConfigAction(
        userName: String,
        content: String,
        supervisorKey: String,
    ) {
        targetLockAction.value = SaveConfigAction(
            userName,
            targetLockAction.value.lockKey,
            supervisorKey,
            content
        )
        Log.i(TAG, "Lock action (SaveConfig) has set")
    }

    /**
     * Attaches a user and key to the pending action and keeps its subtype. For actions declared
     * before LOCK in Action, the current object is changed in place, so nothing is emitted and
     * only code that reads the object afterwards sees the key. For later actions, a new object of
     * the same subtype is assigned. That restarts the pipeline, so a key-protected action that was
     * waiting for a key now runs.
     */
    fun setLockKey(
        userName: String,
        lockKey: LockKey?,
    ) {
        if (targetLockAction.value.action < Action.LOCK) {
            targetLockAction.value.userName = userName
            targetLockAction.value.lockKey = lockKey
            Log.i(TAG,"Lock key set: ${lockKey != null}")
        } else if(targetLockAction.value is SupervisorKeyAction){
            targetLockAction.value = SupervisorKeyAction(
                (targetLockAction.value as SupervisorKeyAction).action,
                userName,
                lockKey,
                (targetLockAction.value as SupervisorKeyAction).password,
                (targetLockAction.value as SupervisorKeyAction).supervisorKey!!,
                (targetLockAction.value as SupervisorKeyAction).newSupervisorKey
            )
        } else if(targetLockAction.value is SaveTagAction) {
            targetLockAction.value = SaveTagAction(
                userName,
                lockKey,
                (targetLockAction.value as SaveTagAction).supervisorKey,
                (targetLockAction.value as SaveTagAction).tag
            )
        } else if(targetLockAction.value is SaveConfigAction) {
            targetLockAction.value = SaveConfigAction(
                userName,
                lockKey,
                (targetLockAction.value as SaveConfigAction).supervisorKey,
                (targetLockAction.value as SaveConfigAction).content
            )
        } else if(targetLockAction.value is LockAuthAction) {
            targetLockAction.value = LockAuthAction(
                (targetLockAction.value as LockAuthAction).action,
                userName,
                lockKey,
                (targetLockAction.value as LockAuthAction).password,
                (targetLockAction.value as LockAuthAction).supervisorKey
            )
        } else {
            targetLockAction.value = LockAction(
                targetLockAction.value.action,
                userName,
                lockKey
            )
        }
    }

    /**
     * Closes the SDK connection only if one exists and reports itself connected. onActionPerformed
     * calls this when keepLive is false.
     */
    fun disconnect() {
        smackSdk.smackClient.connection?.let { connection ->
            if (connection.isConnected()) {
                connection.disconnect()
            }
        }
    }

    /**
     * The order of these steps matters. flowOn moves the combine and the transform onto the SDK
     * dispatcher. handleErrors turns an escaped error into an error state and rethrows it.
     * retryIfNotCancelled then restarts the whole chain, which re-reads the latest action and
     * lock.
     */
    val lockViewStateFlow: Flow<LockViewState> =
        targetLockAction
            // Pairs the latest action with the latest lock
            .combine(smackSdk.lockApi.lock) { action, lock ->
                Pair(action, lock)
            }.toLockState()
            .flowOn(smackSdk.coroutineDispatcher)
            .handleErrors()
            .retryIfNotCancelled()

    /**
     * With no lock: if one was connected, a disconnected state is emitted, and after
     * KEEP_ALIVE_DELAY the remembered lock and the action's key are cleared. The state then
     * becomes idle for IDLE and connecting for any other action. With a lock: a connected state is
     * emitted when its id differs from the last one. New locks then go to handleUnknownLock and
     * others to handleKnownLock.
     */
    private fun Flow<Pair<LockAction, Lock?>>.toLockState(): Flow<LockViewState> =
        transformLatest { result ->
            val (action, lock) = result
            // Cleared for every pair, so a success in an earlier run does not hide errors in this
            // one.
            isActionSuccess = false
            if (lock == null) {
                Log.i(TAG, "lock == null")
                currentLock?.run {
                    emitConnected(false, this, action)
                    delay(KEEP_ALIVE_DELAY)
                    currentLock = null
                    // The key is cleared on the current object in place. A reconnected lock
                    // therefore needs a new key from setLockKey before LOCK, UNLOCK, UNLOCK_RELOCK
                    // or HISTORY can run.
                    targetLockAction.value.lockKey = null
                }
                if (action.action == Action.IDLE) {
                    emitIdle()
                } else {
                    emitConnecting( action)
                }
                return@transformLatest
            }
            Log.i(TAG, "lock != null, currentLock: ${currentLock?.lockId}")
            // Example: the same lock arriving again with a new action emits no second connected
            // state; a different lockId does.
            if (currentLock?.lockId != lock.lockId) {
                emitConnected(true, lock, action)
                currentLock = lock
            }
            if (lock.isNew) {
                handleUnknownLock(lock, action)
            } else {
                handleKnownLock(lock, action)
            }
        }

    /**
     * Reports a failure as an error state with code -1 for the current action and the latest lock.
     * It is skipped when the action is IDLE or the run has already succeeded. A TagLostException
     * is reported as "TagLost"; any other exception uses its message, or toString when the message
     * is null.
     */
    private suspend fun FlowCollector<LockViewState>.emitException(throwable: Throwable) {
        if (targetLockAction.value.action == Action.IDLE
            || isActionSuccess) {
            return
        }
        emitError(targetLockAction.value,
            smackSdk.lockApi.lock.firstOrNull(), -1,
            if (throwable is TagLostException) "TagLost" else throwable.message ?: throwable.toString()
        )
        Thread.sleep(50)
    }

    /**
     * LOCK, UNLOCK, UNLOCK_RELOCK and HISTORY need a session first, so they need a lock key.
     * Without one, the method only keeps the link alive until setLockKey supplies a key and
     * restarts the flow. A WrongKeyException from any step emits an auth-needed state and sets the
     * action to IDLE in place. Any other exception, including a failed cast to an action subtype,
     * becomes an error state.
     */
    private suspend fun FlowCollector<LockViewState>.handleKnownLock(
        lock: Lock,
        lockAction: LockAction
    ) {
        try {
            // Only whether a key exists is logged, never its value.
            val lockKeyStr = if (lockAction.lockKey != null) "<hidden>" else null
            Log.i(TAG, "handleKnownLock, action: ${lockAction.action}, lockKey: ${lockKeyStr}")
            if (lockAction.action == Action.LOCK
                || lockAction.action == Action.UNLOCK
                || lockAction.action == Action.UNLOCK_RELOCK
                || lockAction.action == Action.HISTORY
            ) {
                if (lockAction.lockKey != null) {
                    Log.i(TAG, "handleKnownLock, lockKey is not null, userName: ${lockAction.userName}")
                    initializeSession(
                        lock,
                        lockAction.lockKey!!,
                        lockAction.userName
                    )
                } else {
                    Log.e(TAG, "handleKnownLock, lockKey is null")
                    doChargeInBackground(lock, lockAction)
                    return
                }
            }
            // CLEAR_HISTORY and RESET_LOCK share doResetLock with flags 1 and 13. Each cast works
            // only if the action was set through the matching setter; otherwise it throws and is
            // reported through emitException.
            when (lockAction.action) {
                Action.IDLE -> {
                    doChargeInBackground(lock, lockAction)
                }
                Action.CHARGE -> {
                    doChargeInBackground(lock, lockAction)
                }
                Action.LOGIN -> {
                    doLogin(lock, lockAction)
                }
                Action.LOCK -> {
                    doLock(lock, lockAction)
                }
                Action.UNLOCK -> {
                    doUnlock(lock, lockAction,false)
                }
                Action.UNLOCK_RELOCK -> {
                    doUnlock(lock, lockAction,true)
                }
                Action.INFO -> {
                    doGetLockInfo(lock, lockAction)
                }
                Action.HISTORY -> {
                    doGetHistory(lock, lockAction)
                }
                Action.SAVE_LOCK_KEY -> {
                    doSaveLockKey(lock, lockAction)
                }
                Action.SAVE_SUPERVISOR_KEY -> {
                    doSaveSupervisorKey(lock, lockAction)
                }
                Action.SAVE_TAG -> {
                    doSaveTag(lock, lockAction as SaveTagAction)
                }
                Action.SAVE_CONFIG -> {
                    doSaveConfig(lock, lockAction as SaveConfigAction)
                }
                Action.CLEAR_HISTORY -> {
                    doResetLock(lock, lockAction as LockAuthAction, 1)
                }
                Action.READ_TAG -> {
                    doReadTag(lock, lockAction as LockAuthAction)
                }
                Action.RESET_LOCK -> {
                    doResetLock(lock, lockAction as LockAuthAction, 13)
                }
                else -> {
                    Log.e(TAG,"SmackNfc -> handleKnownLock, Unkown action: ${lockAction.action}")
                }
            }
        } catch (wrongKey: WrongKeyException) {
            Log.e(TAG,"SmackNfc -> handleKnownLock catch exception: ${wrongKey.message}")
            emitAuthNeeded(lock, lockAction)
            // The action is changed in place, so the flow is not restarted; the next setter call
            // starts a new attempt.
            targetLockAction.value.action = Action.IDLE
            delay(KEEP_ALIVE_DELAY)
        } catch (exception: Exception) {
            Log.e(TAG,"$exception")
            emitException(exception)
        }
    }

    /**
     * A new lock runs only SAVE_SUPERVISOR_KEY. Any other action reports the lock as unknown, then
     * keeps the link alive with whatever key the action holds until a new action or lock cancels
     * the loop.
     */
    private suspend fun FlowCollector<LockViewState>.handleUnknownLock(
        lock: Lock,
        lockAction: LockAction
    ) {
        Log.i(TAG, "handleUnknownLock, action: ${lockAction.action}")
        try {
            if (lockAction.action == Action.SAVE_SUPERVISOR_KEY) {
                doSaveSupervisorKey(lock, lockAction)
            } else {
                emitUnknownLock(lock, targetLockAction.value)
                chargeToKeepAlive(lock, lockAction.lockKey)
            }
        } catch (exception: WrongKeyException) {
            Log.e(TAG,"SmackNfc -> handleUnknownLock catch exception: ${exception.message ?: ""}")
            emitAuthNeeded(lock, lockAction)
            targetLockAction.value.action = Action.IDLE
            delay(KEEP_ALIVE_DELAY)
        } catch (exception: Exception) {
            emitException(exception)
        }
    }

    /**
     * The error is rethrown after the state is emitted, so that retryIfNotCancelled downstream
     * restarts the pipeline.
     */
    private fun Flow<LockViewState>.handleErrors(): Flow<LockViewState> =
        catch { throwable ->
            emitException(throwable)
            throw throwable
        }

    /**
     * Opens a session for the user, using the current time in UTC seconds. handleKnownLock runs
     * this before any key-protected operation.
     */
    private suspend fun initializeSession(
        lock: Lock,
        lockKey: LockKey,
        userName: String
    ) {
        smackSdk.lockApi.initializeSession(
            lock,
            userName,
            LocalDateTime.now().convertToLongUtcSeconds(),
            lockKey
        )
    }

    /**
     * Retries forever after a short delay on any error except cancellation; only cancellation
     * stops the loop.
     */
    fun <T> Flow<T>.retryIfNotCancelled(): Flow<T> = retry { throwable ->
        (throwable !is CancellationException).also { shouldRetry -> if (shouldRetry) delay(KEEP_ALIVE_DELAY) }
    }

    /**
     * Validates the password and stores the returned key on the action object, which is the object
     * held in targetLockAction. The IDLE action set by onActionPerformed therefore carries the key
     * forward. The key is reported in hex as lock_key, or as an empty string when null.
     */
    private suspend fun FlowCollector<LockViewState>.doLogin(
        lock: Lock,
        lockAction: LockAction,
    ) {
        emitLogin(lock)
        val lockKey = smackSdk.lockApi.validatePassword(
            lock,
            lockAction.userName,
            LocalDateTime.now().convertToLongUtcSeconds(),
            (lockAction as LockAuthAction).password
        )
        lockAction.lockKey = lockKey

        val detailMap: WritableMap = Arguments.createMap()
        detailMap.putString(
            "lock_key",
            lockAction.lockKey?.toHexString() ?: ""
        )

        onActionPerformed(lock, lockAction, detailMap)
    }

    /**
     * Charges to full first, then locks and checks the returned codes. Codes at or above 0xe0 are
     * ignored, and the last remaining code must be 0x20 or 0x21. Example: [0xe1, 0x20, 0xe2]
     * filters to [0x20] and succeeds; [0xe1] filters to nothing, gives -1 and throws, and the
     * error path reports the full list.
     */
    private suspend fun FlowCollector<LockViewState>.doLock(
        lock: Lock,
        lockAction: LockAction,
    ) {
        chargeUntilFull(lock, lockAction)

        emitLocking(lock)
        val statusList = smackSdk.lockApi.lock(
            lock,
            lockAction.lockKey!!,
        )

        val detailMap: WritableMap = Arguments.createMap()

        val list = Arguments.createArray().apply {
            statusList.forEach { status ->
                pushInt(status)
            }
        }
        // should be the last operation return
        val resultCode = statusList.filter { it<0xe0 }.lastOrNull() ?: -1
        if (!(resultCode==0x20 || resultCode==0x21)) {
            // error
            error("Lock failed [${statusList.joinToString()}]")
        }
        detailMap.putArray("status_list",list)
        onActionPerformed(lock, lockAction, detailMap)
    }

    /**
     * Charges to full, then unlocks, optionally relocking, and checks the returned codes. With
     * reLock false, only the unlock result matters. The full status list is passed on as
     * status_list.
     */
    private suspend fun FlowCollector<LockViewState>.doUnlock(
        lock: Lock,
        lockAction: LockAction,
        reLock: Boolean,
    ) {
        chargeUntilFull(lock, lockAction)

        emitUnlocking(lock, reLock)

        val statusList = smackSdk.lockApi.unlock(
            lock,
            lockAction.lockKey!!,
            reLock
        )

        var unlockResult = -1
        var relockResult = -1
        // The unlock result is the first code below 0xe0 that is not 0x20 or 0x21. After that,
        // every later code of any value overwrites the relock result, so the relock result is the
        // last code in the list. Example: [0x20, 0x10, 0xe1, 0x21] gives unlock 0x10 and relock
        // 0x21 and passes. With reLock, [0x10, 0xe1] gives relock 0xe1 and throws.
        statusList.forEach { code ->
            if (unlockResult < 0) {
                if (code < 0xe0 && code != 0x20 && code != 0x21) {
                    unlockResult = code
                }
            } else if (unlockResult > 0) {
                relockResult = code
            }
        }
        if (reLock) {
            if (!((unlockResult==0x10 || unlockResult==0x11)
                        && (relockResult==0x20 || relockResult==0x21))) {
                // error
                error("Unlock failed [${statusList.joinToString()}]")
            }
        } else {
            if (!((unlockResult==0x10 || unlockResult==0x11))) {
                // error
                error("Unlock failed [${statusList.joinToString()}]")
            }
        }

        val detailMap: WritableMap = Arguments.createMap()
        val list = Arguments.createArray().apply {
            statusList.forEach { status ->
                pushInt(status)
            }
        }
        detailMap.putArray("status_list",list)

        onActionPerformed(lock, lockAction, detailMap)
    }

    /**
     * Reads the firmware name and version from the current mailbox, passing the key bytes, or null
     * when there is no key. Unlike the other actions, it emits success and sets IDLE itself, with
     * no keep-alive and no disconnect. A null mailbox throws and is reported as an error.
     */
    private suspend fun FlowCollector<LockViewState>.doGetLockInfo(
        lock: Lock,
        lockAction: LockAction,
    ) {
        emitReadingLockInfo(lock)

        val mailbox = smackSdk.mailboxApi.mailbox.first() ?: error("mailbox is null!")

        val detailMap: WritableMap = Arguments.createMap()
        detailMap.putString("firmware_name",
            smackSdk.mailboxApi.getFirmwareName(mailbox, lockAction.lockKey?.byteArray))
        detailMap.putString("firmware_version",
            smackSdk.mailboxApi.getFirmwareVersion(mailbox, lockAction.lockKey?.byteArray))
        emitSuccess(lockAction, lock, detailMap)
        isActionSuccess = true
        setAction(Action.IDLE)
    }

    /**
     * Each history entry becomes a map stored under its index as a string key ("0", "1", …). The
     * map holds the entry's type, user name and timestamp, the timestamp converted with toInt().
     */
    private suspend fun FlowCollector<LockViewState>.doGetHistory(
        lock: Lock,
        lockAction: LockAction,
    ) {
        emitReadingLockHistory(lock)

        val statusList = smackSdk.lockApi.getHistory(
            lock,
            lockAction.lockKey!!,
        )

        val detailMap: WritableMap = Arguments.createMap()
        var index = 0;
        statusList.forEach { history ->
            val historyInfo: WritableMap = Arguments.createMap()
            historyInfo.putString("type",history.type.toString())
            historyInfo.putString("name",history.userName)
            historyInfo.putInt("create_time",history.timestamp.toInt())

            detailMap.putMap(index.toString(),historyInfo)
            index++
        }
        emitSuccess(lockAction, lock, detailMap)
        isActionSuccess = true
        setAction(Action.IDLE)
    }

    /**
     * Sets a new lock key for the user, authorised by the supervisor key and the password. The new
     * key is reported in hex and stored on the action so the following IDLE action carries it, and
     * the connection is then closed.
     */
    private suspend fun FlowCollector<LockViewState>.doSaveLockKey(
        lock: Lock,
        lockAction: LockAction,
    ) {
        emitSavingLockKey(lock)
        val lockKey = smackSdk.lockApi.setLockKey(
            lock,
            lockAction.userName,
            LocalDateTime.now().convertToLongUtcSeconds(),
            (lockAction as LockAuthAction).supervisorKey!!,
            lockAction.password
        )

        val detailMap: WritableMap = Arguments.createMap()
        detailMap.putString(
            "lock_key",
            lockKey.toHexString()
        )
        lockAction.lockKey = lockKey

        onActionPerformed(lock, lockAction, detailMap, false)
    }

    /**
     * Replaces the supervisor key. When a password is given, a lock key is also set, authorised by
     * the new supervisor key, and that key is reported instead of the one returned by
     * setSupervisorKey. The connection is closed at the end.
     */
    private suspend fun FlowCollector<LockViewState>.doSaveSupervisorKey(
        lock: Lock,
        lockAction: LockAction,
    ) {
        Log.i(TAG, "doSaveSupervisorKey start")

        emitSavingSupervisorKey(lock)
        val lockKey = smackSdk.lockApi.setSupervisorKey(
            lock,
            lockAction.userName,
            LocalDateTime.now().convertToLongUtcSeconds(),
            (lockAction as SupervisorKeyAction).supervisorKey!!,
            lockAction.newSupervisorKey
        )
        var reportedLockKey: LockKey = lockKey
        if(lockAction.password.isNotEmpty()) {
            // update lock key
            emitSavingLockKey(lock)
            reportedLockKey = smackSdk.lockApi.setLockKey(
                lock, lockAction.userName,
                LocalDateTime.now().convertToLongUtcSeconds(),
                lockAction.newSupervisorKey,
                lockAction.password
            )
        }

        val detailMap: WritableMap = Arguments.createMap()
        detailMap.putString(
            "lock_key",
            reportedLockKey.toHexString()
        )
        lockAction.lockKey = reportedLockKey
        onActionPerformed(lock, lockAction, detailMap, false)
    }

    /**
     * Builds an NDEF message for this lock's id, passes it with 128 through toPaddedByteArray, and
     * writes it, authorised by the supervisor key. The returned count is reported as wrote_chunks,
     * and the connection is then closed.
     */
    private suspend fun FlowCollector<LockViewState>.doSaveTag(
        lock: Lock,
        lockAction: SaveTagAction,
    ) {
        emitWriteTag(lock)

        val ndefMessage = lockAction.assembleNdefMessage(lock.lockId)
        val payload = toPaddedByteArray(ndefMessage!!, 128)
        // save tag to lock
        val wroteChunks: Int = smackSdk.lockApi.saveTag(
            lock, payload,
            lockAction.userName, LocalDateTime.now().convertToLongUtcSeconds(),
            lockAction.supervisorKey!!
        )
        Log.i(TAG, "doSaveTag, finish")

        val detailMap: WritableMap = Arguments.createMap()
        detailMap.putInt(
            "wrote_chunks",
            wroteChunks
        )

        onActionPerformed(lock, lockAction, detailMap, false)
    }

    /**
     * Decodes the Base64 content and passes it through toPaddedByteArray with 128, the same way as
     * tags, before writing it as config. A null content throws at the !! and is reported as an
     * error.
     */
    private suspend fun FlowCollector<LockViewState>.doSaveConfig(
        lock: Lock,
        lockAction: SaveConfigAction,
    ) {
        emitWriteConfig(lock)

        val payload = toPaddedByteArray(lockAction.content?.base64ToByteArray()!!, 128)
        // save config to lock
        val wroteChunks: Int = smackSdk.lockApi.saveConfig(
            lock, payload,
            lockAction.userName, LocalDateTime.now().convertToLongUtcSeconds(),
            lockAction.supervisorKey!!
        )
        Log.i(TAG, "doSaveConfig, finish")

        val detailMap: WritableMap = Arguments.createMap()
        detailMap.putInt(
            "wrote_chunks",
            wroteChunks
        )

        onActionPerformed(lock, lockAction, detailMap, false)
    }

    /**
     * Reads the stored tag bytes, strips the framing around the NDEF message, parses the message,
     * and reports its text together with a flag for URI records.
     */
    private suspend fun FlowCollector<LockViewState>.doReadTag(
        lock: Lock,
        lockAction: LockAuthAction,
    ) {
        emitReadTag(lock)
        // read tag from lock
        val payload: ByteArray = smackSdk.lockApi.readTag(
            lock,
            lockAction.userName, LocalDateTime.now().convertToLongUtcSeconds(),
            lockAction.supervisorKey!!
        )
        // Skips NDEF_PREFIX and the message length after it: one byte, or three when the first is
        // 0xFF. If the payload is shorter than that, copyOfRange throws and the error path reports it.
        val newPayload = payload.copyOfRange(NDEF_PREFIX.size + if (payload[NDEF_PREFIX.size] == 0xFF.toByte()) 3 else 1, payload.size)
        var finalPayload: ByteArray = newPayload;
        // The message is cut at the first 0xFE 0x00 pair. A match at index 0 is ignored, and with
        // no match the whole remainder is parsed.
        val terminator = byteArrayOf(0xfe.toByte(), 0)
        var index: Int = -1;
        for (i in 0..<(newPayload.size-1)) {
            if (newPayload[i]==terminator[0] && newPayload[i+1]
                ==terminator[1]) {
                index = i
                break
            }
        }
        if (index>0) {
            finalPayload = newPayload.copyOfRange(0, index)
        }
        val ndefMessage = parseNdefMessage(finalPayload)
        val records = ndefMessage.records
        var stringTag: String = ""
        var hasUrl: Boolean = false
        // URI records and external-type records only set the flag. Every other record is read as a
        // text record: the low six bits of its first byte give the length of the language code,
        // and the bytes after that code are appended as UTF-8. Example: payload 0x02 'e' 'n' 'h'
        // 'i' gives "hi".
        records.forEach { record ->
            if (record.tnf == NdefRecord.TNF_EXTERNAL_TYPE || (record.tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(
                    record.type,
                    NdefRecord.RTD_URI
                ))
            ) {
                hasUrl = true
            } else {
                val languageCodeLength = record.payload[0].toInt() and 0x3f
                val payload = record.payload.copyOfRange(1+languageCodeLength, record.payload.size)
                stringTag += String(payload, Charset.forName("UTF-8"))
            }
        }

        // The result starts with "1" if any URI or external record was found, otherwise "0",
        // followed by the joined text. Example: one URI record plus the text "hi" gives "1hi".
        val detailMap: WritableMap = Arguments.createMap()
        detailMap.putString(
            "tag",
            (if (hasUrl) "1" else "0") + stringTag
        )
        onActionPerformed(lock, lockAction, detailMap, false)
    }

    /**
     * Any parse failure is wrapped with its cause, so the caller's error path reports "parse ndef
     * failed: " as the message.
     */
    private suspend fun parseNdefMessage(byteArray: ByteArray): NdefMessage {
        try {
            return NdefMessage(byteArray);
        } catch (e: Exception) {
            e.printStackTrace();
            throw Exception("parse ndef failed: ", e)
        }
    }

    /**
     * Resets the lock with the given flag: 1 for CLEAR_HISTORY, 13 for RESET_LOCK. The stored key
     * is then cleared in place, so the IDLE action set afterwards carries no key, and the
     * connection is closed.
     */
    private suspend fun FlowCollector<LockViewState>.doResetLock(
        lock: Lock,
        lockAction: LockAuthAction,
        resetFlag: Int,
    ) {
        emitResetLock(lock, resetFlag)
        smackSdk.lockApi.resetLock(
            lock,
            lockAction.userName, LocalDateTime.now().convertToLongUtcSeconds(),
            lockAction.supervisorKey!!, resetFlag
        )
        targetLockAction.value.lockKey = null
        onActionPerformed(lock, lockAction, null, false)
    }

    /**
     * Common ending for an action. Success is emitted, isActionSuccess is set so later errors in
     * this run are not reported, and the action becomes IDLE with the current user and key.
     * Setting IDLE emits a new action, so transformLatest cancels this block at a later suspension
     * point and the IDLE run takes over. With keepLive false, disconnect runs at once because it
     * does not suspend.
     */
    private suspend fun FlowCollector<LockViewState>.onActionPerformed(
        lock: Lock,
        lockAction: LockAction,
        actionResult: ReadableMap?=null,
        keepLive: Boolean=true
    ) {
        Log.i(TAG, "onActionPerformed: ${lockAction.action}")
        emitSuccess(lockAction, lock, actionResult)
        isActionSuccess = true
        setAction(Action.IDLE)
        if (!keepLive) {
            disconnect()
        } else {
            chargeToKeepAlive(lock, lockAction.lockKey)
        }
    }

    /**
     * Used for IDLE, CHARGE and key-protected actions that have no key. It returns only through
     * cancellation or an exception.
     */
    private suspend fun FlowCollector<LockViewState>.doChargeInBackground(
        lock: Lock,
        lockAction: LockAction,
    ) {
        chargeToKeepAlive(lock, lockAction.lockKey)
    }

    /**
     * Polls the charge level every KEEP_ALIVE_DELAY ms until it reaches MAXIMUM_CHARGE_PERCENTAGE,
     * emitting a charging state only when the value changes. Example: readings 0, 40, 40, 100 emit
     * 40 and then 100, and the loop stops. If 100 is never read, the loop runs until cancelled. It
     * requires the action's key and runs only for LOCK, UNLOCK and UNLOCK_RELOCK, after the
     * session is opened.
     */
    suspend fun FlowCollector<LockViewState>.chargeUntilFull(
        lock: Lock,
        lockAction: LockAction
    ) {
        Log.i(TAG, "charge level start")
        var percentage = 0
        while (percentage < MAXIMUM_CHARGE_PERCENTAGE) {
            val chargeLevel: ChargeLevel =
                smackSdk.lockApi.getChargeLevel(lock, lockAction.lockKey!!)
            if (chargeLevel.percentage==percentage) {
                delay(KEEP_ALIVE_DELAY)
            } else {
                percentage = chargeLevel.percentage
                Log.i(TAG, "charge level: $percentage")
                emitCharging(lock, percentage, lockAction)
                delay(KEEP_ALIVE_DELAY)
            }
        }
    }

    /**
     * Loops until cancelled, touching the lock every KEEP_ALIVE_DELAY ms. With a key it reads the
     * charge level; without one it reads the LOCK_ID data point from the lock's mailbox. loopId
     * only tags log lines, so overlapping loops can be told apart. An exception from either read
     * ends the loop and reaches the caller's catch.
     */
    suspend fun chargeToKeepAlive(lock: Lock, lockKey: LockKey?) {
        val loopId = Random.nextInt()
        while (true) {
            if (lockKey!=null) {
                val chargeLevel = smackSdk.lockApi.getChargeLevel(lock, lockKey)
                val percentage = chargeLevel.percentage
                Log.i(TAG, "$loopId - keep alive charge level: $percentage")
            } else {
                Log.i(TAG, "$loopId - keep alive")
                smackSdk.mailboxApi.readDataPoint(lock.mailbox,
                    LockDataPoint.LOCK_ID)
            }
            delay(KEEP_ALIVE_DELAY)
        }
    }

    /**
     * KEEP_ALIVE_DELAY, in ms, paces charging, keep-alive polling and the waits after a disconnect
     * or a wrong key.
     */
    private companion object {
        const val DELAY_BETWEEN_ACTIONS = 1000L
        const val KEEP_ALIVE_DELAY = 50L
        const val MAXIMUM_CHARGE_PERCENTAGE = 100
    }
}
