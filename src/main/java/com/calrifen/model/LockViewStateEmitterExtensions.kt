/*
 * Provides suspend extensions on FlowCollector<LockViewState> that each build one LockViewState
 * for a known stage of a lock operation and emit it. Callers inside a flow builder pick the helper
 * for the current stage; the object holds no state and needs no call order. Results and errors
 * travel as React Native maps from Arguments.createMap(), under fixed keys such as code, msg,
 * connected, level and flag. The perform-action helpers set STATUS_PERFORM_ACTION with a fixed
 * Action, while the other helpers mostly take the action from the caller's LockAction.
 */
package com.calrifen.model

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.belvozo.smack.sdk.application.lock.Lock
import kotlinx.coroutines.flow.FlowCollector

/**
 * extension functions of a LockViewState FlowCollector to emit a known state
 */
object LockViewStateEmitterExtensions {
    /**
     * emit that the lock is connected
     */
    suspend fun FlowCollector<LockViewState>.emitConnected(connected: Boolean, lock: Lock?, lockAction: LockAction?) {
        // connected is stored as 1 or 0 under the key connected; the status stays STATUS_CONNECTED
        // either way, so collectors must read this value to tell a connect from a disconnect.
        val data = Arguments.createMap()
        data.putInt("connected", if (connected) 1 else 0)
        Log.i("SmackNfc", "emit connected: $connected")
        // With no LockAction the target falls back to Action.IDLE, and a null lock gives
        // isDefSupervisor false.
        emit(
            LockViewState(
                status = LockStatus.STATUS_CONNECTED,
                lock = lock,
                targetAction = lockAction?.action ?: Action.IDLE,
                isDefSupervisor = lock?.isDefSupervisor ?: false,
                actionResult = data
            )
        )
    }

    /**
     * emit that the app is idle
     */
    suspend fun FlowCollector<LockViewState>.emitIdle(lockAction: LockAction? = null) {
        // Clears the state: no lock, IDLE action, flags at their false defaults and a null
        // actionResult, so lockId and the other lock-derived fields are null.
        emit(LockViewState(status = LockStatus.STATUS_IDLE, lock = null, targetAction = Action.IDLE))
    }

    /**
     * emit that a lock is being searched
     */
    suspend fun FlowCollector<LockViewState>.emitConnecting(lockAction: LockAction) {
        // No lock is known while searching, so only the requested action is carried.
        emit(LockViewState(status = LockStatus.STATUS_SEARCHING, lock = null, targetAction = lockAction.action))
    }

    /**
     * emit a success
     */
    suspend fun FlowCollector<LockViewState>.emitSuccess(targetAction: LockAction, lock: Lock, actionResult: ReadableMap? = null) {
        // The lock is non-null here, so lockId, isNewLock and isDefLock are all filled from it.
        val state = LockViewState(
            status = LockStatus.STATUS_SUCCESS,
            lock = lock,
            targetAction = targetAction.action,
            isDefSupervisor = lock.isDefSupervisor,
            actionResult = actionResult
        )
        Log.i("SmackNfc", "now emit success: ${targetAction.action}")
        emit(state)
    }

    /**
     * emit reading, reported with idle status
     */
    suspend fun FlowCollector<LockViewState>.emitReading(lock: Lock?, targetAction: LockAction) {
        // Shares STATUS_IDLE with emitIdle; collectors tell the two apart by the targetAction and
        // the lock, which may be present here.
        emit(LockViewState(status = LockStatus.STATUS_IDLE, lock = lock, targetAction = targetAction.action))
    }

    /**
     * emit an error
     */
    suspend fun FlowCollector<LockViewState>.emitError(targetAction: LockAction, lock: Lock?, code: Int, errMsg: String) {
        // Same code and msg map shape that emitAuthNeeded builds with its fixed 401.
        val errorMap = Arguments.createMap()
        errorMap.putInt("code", code)
        errorMap.putString("msg", errMsg)
        // The state is built with a null lock, so its lockId, isNewLock and isDefLock are null;
        // only isDefSupervisor keeps the passed lock's flag, false when that lock is null.
        emit(
            LockViewState(
                status = LockStatus.STATUS_ERROR,
                lock = null,
                targetAction = targetAction.action,
                isDefSupervisor = lock?.isDefSupervisor ?: false,
                actionResult = errorMap
            )
        )
    }

    /**
     * emit a charging message
     */
    suspend fun FlowCollector<LockViewState>.emitCharging(lock: Lock?, chargeLevel: Int, targetAction: LockAction) {
        // The level is stored as given, with no range check, under the key level while status is
        // STATUS_LOADING.
        val data = Arguments.createMap()
        data.putInt("level", chargeLevel)
        emit(
            LockViewState(
                status = LockStatus.STATUS_LOADING,
                lock = lock,
                targetAction = targetAction.action,
                actionResult = data
            )
        )
    }

    /**
     * perform login
     */
    suspend fun FlowCollector<LockViewState>.emitLogin(lock: Lock?) {
        // Like the other perform-action helpers below, this sets STATUS_PERFORM_ACTION with a
        // fixed Action and leaves actionResult null and the auth flags false.
        emit(LockViewState(status = LockStatus.STATUS_PERFORM_ACTION, lock = lock, targetAction = Action.LOGIN))
    }

    /**
     * perform locking
     */
    suspend fun FlowCollector<LockViewState>.emitLocking(lock: Lock?) {
        emit(LockViewState(status = LockStatus.STATUS_PERFORM_ACTION, lock = lock, targetAction = Action.LOCK))
    }

    /**
     * perform unlocking
     */
    suspend fun FlowCollector<LockViewState>.emitUnlocking(lock: Lock?, relock: Boolean) {
        // relock true selects Action.UNLOCK_RELOCK, false selects plain Action.UNLOCK.
        emit(
            LockViewState(
                status = LockStatus.STATUS_PERFORM_ACTION,
                lock = lock,
                targetAction = if (relock) Action.UNLOCK_RELOCK else Action.UNLOCK
            )
        )
    }

    /**
     * perform reading lock info
     */
    suspend fun FlowCollector<LockViewState>.emitReadingLockInfo(lock: Lock?) {
        emit(LockViewState(status = LockStatus.STATUS_PERFORM_ACTION, lock = lock, targetAction = Action.INFO))
    }

    /**
     * perform reading lock history
     */
    suspend fun FlowCollector<LockViewState>.emitReadingLockHistory(lock: Lock?) {
        emit(LockViewState(status = LockStatus.STATUS_PERFORM_ACTION, lock = lock, targetAction = Action.HISTORY))
    }

    /**
     * perform save lock key
     */
    suspend fun FlowCollector<LockViewState>.emitSavingLockKey(lock: Lock?) {
        emit(LockViewState(status = LockStatus.STATUS_PERFORM_ACTION, lock = lock, targetAction = Action.SAVE_LOCK_KEY))
    }

    /**
     * perform save supervisor key
     */
    suspend fun FlowCollector<LockViewState>.emitSavingSupervisorKey(lock: Lock?) {
        emit(LockViewState(status = LockStatus.STATUS_PERFORM_ACTION, lock = lock, targetAction = Action.SAVE_SUPERVISOR_KEY))
    }

    /**
     * perform save tag
     */
    suspend fun FlowCollector<LockViewState>.emitWriteTag(lock: Lock?) {
        emit(LockViewState(status = LockStatus.STATUS_PERFORM_ACTION, lock = lock, targetAction = Action.SAVE_TAG))
    }

    /**
     * perform save config
     */
    suspend fun FlowCollector<LockViewState>.emitWriteConfig(lock: Lock?) {
        emit(LockViewState(status = LockStatus.STATUS_PERFORM_ACTION, lock = lock, targetAction = Action.SAVE_CONFIG))
    }

    /**
     * perform read tag
     */
    suspend fun FlowCollector<LockViewState>.emitReadTag(lock: Lock?) {
        emit(LockViewState(status = LockStatus.STATUS_PERFORM_ACTION, lock = lock, targetAction = Action.READ_TAG))
    }

    /**
     * perform reset lock, resetFlag 1 => clear history, otherwise reset lock
     */
    suspend fun FlowCollector<LockViewState>.emitResetLock(lock: Lock?, resetFlag: Int) {
        // The raw flag is kept in the map although it already picks the action: resetFlag 1 gives
        // CLEAR_HISTORY, while 0, 2 or any other value gives RESET_LOCK.
        val data = Arguments.createMap()
        data.putInt("flag", resetFlag)
        emit(
            LockViewState(
                status = LockStatus.STATUS_PERFORM_ACTION,
                lock = lock,
                targetAction = if (resetFlag == 1) Action.CLEAR_HISTORY else Action.RESET_LOCK,
                actionResult = data
            )
        )
    }

    /**
     * emit that an unknown lock needs authentication
     */
    suspend fun FlowCollector<LockViewState>.emitUnknownLock(lock: Lock, lockAction: LockAction) {
        // Reported as STATUS_IDLE rather than an error, with needAuth true and the lock's isNew
        // and isDefSupervisor copied; actionResult stays null.
        emit(
            LockViewState(
                status = LockStatus.STATUS_IDLE,
                lock = lock,
                isNew = lock.isNew,
                isDefSupervisor = lock.isDefSupervisor,
                needAuth = true,
                targetAction = lockAction.action
            )
        )
    }

    /**
     * emit a wrong key error (code 401) that asks for authentication
     */
    suspend fun FlowCollector<LockViewState>.emitAuthNeeded(lock: Lock, lockAction: LockAction) {
        // Unlike emitError, the lock is kept in the state and needAuth is true, and the code and
        // message are fixed at 401 and wrong_key.
        val errorMap = Arguments.createMap()
        errorMap.putInt("code", 401)
        errorMap.putString("msg", "wrong_key")
        emit(
            LockViewState(
                lock = lock,
                status = LockStatus.STATUS_ERROR,
                needAuth = true,
                isDefSupervisor = lock.isDefSupervisor,
                isNew = lock.isNew,
                targetAction = lockAction.action,
                actionResult = errorMap
            )
        )
    }
}
