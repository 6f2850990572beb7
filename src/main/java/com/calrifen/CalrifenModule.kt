/*
 * Bridges a lock-control SDK to React Native. initialize() builds the SDK and LockViewModel once
 * through checkCreate, then registers activity callbacks that report foreground/background changes
 * to JavaScript. Each @ReactMethod only hands an action to the view model and resolves its promise
 * at once with "requested"; the real outcome arrives later as an event. The view model's viewState
 * is collected while the activity is at least STARTED, and each state is turned by
 * onLockStatusChange into a map queued on EventSendQueue. lockViewModel stays null and smackSdk
 * uninitialized until checkCreate runs, so calls made before then do nothing.
 */
package com.calrifen

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.belvozo.smack.sdk.SmackSdk
import com.belvozo.smack.sdk.android.AndroidNfcAdapterWrapper
import com.belvozo.smack.sdk.application.lock.key.LockKey
import com.belvozo.smack.sdk.log.AndroidSmackLogger
import com.belvozo.smack.sdk.smack.DefaultSmackClient
import com.belvozo.smack.sdk.smack.SmackClient
import com.calrifen.model.Action
import com.calrifen.model.LockStatus
import com.calrifen.model.LockViewModel
import com.calrifen.model.LockViewState

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Acts as its own CoroutineScope, so launch here runs on the main thread as a child of job.
 */
class CalrifenModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), CoroutineScope {

  /**
   * Parent of every coroutine started by this module; nothing shown cancels it.
   */
  private var job = Job()
  private val smackClient: SmackClient = DefaultSmackClient(AndroidSmackLogger())
  internal var lockViewModel: LockViewModel? = null
  /**
   * Resolved on first access and then cached, so it stays bound to whichever activity was current
   * at that moment; the cast throws if that activity is null or not an AppCompatActivity.
   */
  private val lifecycle: Lifecycle by lazy {
    (currentActivity as AppCompatActivity).lifecycle
  }
  /**
   * Assigned only in checkCreate; onNewIntent checks isInitialized before using it.
   */
  private lateinit var smackSdk: SmackSdk
  private val eventSendQueue: EventSendQueue = EventSendQueue(reactContext)

  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Main + job

  override fun getName(): String {
    return NAME
  }

  /**
   * checkCreate runs before the lifecycle callbacks are registered, so the SDK and view model
   * exist before any app-state event is emitted.
   */
  override fun initialize() {
    checkCreate()
    val appContext = reactContext.applicationContext as Application
    setApplication(appContext)
  }

  fun setApplication(application: Application) {
    // Emits "active" on every activity start and "background" on every stop, so an app with
    // several activities can send more than one event per transition.
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
      }

      override fun onActivityStarted(activity: Activity) {
        reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("onAppStateChange", "active")
      }

      override fun onActivityResumed(activity: Activity) {
      }

      override fun onActivityPaused(activity: Activity) {
      }

      override fun onActivityStopped(activity: Activity) {
        reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("onAppStateChange", "background")
      }

      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
      }

      override fun onActivityDestroyed(activity: Activity) {
      }

    })
  }

  /**
   * The null check on lockViewModel makes repeated calls do nothing, so the SDK and the collector
   * are set up at most once.
   */
  fun checkCreate() {
    if (lockViewModel == null) {
      smackSdk = SmackSdk.Builder()
        .setSmackClient(smackClient)
        .setNfcAdapterWrapper(AndroidNfcAdapterWrapper())
        .setCoroutineDispatcher(Dispatchers.IO)
        .build()
      lockViewModel = LockViewModel(reactContext, smackSdk)
      launch {
        // SDK setup finishes before the collector below starts, because both run in the same
        // coroutine.
        smackSdk.onCreate(currentActivity as AppCompatActivity)
        // The `repeatOnLifecycle` launches the block in a new coroutine every time the
        // lifecycle is in the STARTED state (or above) and cancels it when it's STOPPED.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
          // Trigger the flow and start listening for values.
          // This happens when lifecycle is STARTED and stops
          // collecting when the lifecycle is STOPPED
          Log.i(TAG, "lockViewModel collect viewState started")
          // If viewState is null, nothing is collected during this STARTED period; otherwise
          // collect suspends until the block is cancelled on STOP.
          lockViewModel?.let {
            it.viewState?.let {
              it.collect { lockViewState ->
                onLockStatusChange(lockViewState)
              }
            }
          }
        }
      }
    }
  }

  /**
   * Keys that depend on a known lock, and flags that are null, are left out of the map instead of
   * being sent as null.
   */
  fun onLockStatusChange(lockViewState: LockViewState) {
    Log.i(TAG, "onLockStatusChange, action: ${lockViewState.targetAction.value}, status: ${lockViewState.status}")
    val params = Arguments.createMap().apply {
      putString("lock_id", lockViewState.lockId?.toString())
      lockViewState.lock?.let { putInt("lock_type", it.lockType) }
      // The serial is widened to Long and printed as an unsigned 64-bit value, so a Long of -1
      // becomes "18446744073709551615".
      lockViewState.lock?.let { putString("firmware_sn", java.lang.Long.toUnsignedString(it.sn.toLong())) }
      putInt("status", lockViewState.status.value)
      putInt("action", lockViewState.targetAction.value)
      putMap("result", lockViewState.actionResult)
      getBooleanIntValue(lockViewState.isNew)?.let { putInt("is_new", it) }
      getBooleanIntValue(lockViewState.needAuth)?.let { putInt("need_auth", it) }
      getBooleanIntValue(lockViewState.isDefSupervisor)?.let { putInt("is_def_supervisor", it) }
    }

    // queue the event for the react bridge
    eventSendQueue.enqueueEvent(params)


  }

  fun onNewIntent(intent: Intent) {
    // An intent that arrives before checkCreate has built the SDK is ignored.
    if (::smackSdk.isInitialized) {
      smackSdk.onNewIntent(intent)
    }
  }

  @ReactMethod
  fun disconnect(errorMessage: String, promise: Promise) {
    lockViewModel?.disconnect()

    // An empty message only disconnects; otherwise a synthetic error state with code -1, no lock
    // and Action.IDLE is sent to JavaScript as an event.
    if (errorMessage.isNotEmpty()) {
      val error = Arguments.createMap()
      error.putInt("code", -1)
      error.putString("msg", errorMessage)
      onLockStatusChange(LockViewState(LockStatus.STATUS_ERROR, null, Action.IDLE, actionResult = error))
    }

    promise.resolve("requested")
  }

  @ReactMethod
  fun setLockKey(userName: String, lockKey: String, promise: Promise) {
    // Strings shorter than five characters clear the key by passing null; longer ones are parsed
    // as hex, so "0a1b2c" becomes the bytes 0x0A, 0x1B, 0x2C.
    val key: LockKey? = if (lockKey.length >= 5) LockKey(fromHexString(lockKey)) else null
    lockViewModel?.setLockKey(userName, key)
    promise.resolve("requested")
  }

  @ReactMethod
  fun login(
    userName: String,
    password: String,
    promise: Promise
  ) {
    // Login needs no supervisor key, so an empty string fills that argument.
    lockViewModel?.setAuthAction(Action.LOGIN, userName, password, "")
    promise.resolve("requested")
  }

  @ReactMethod
  fun getHistory(
    promise: Promise
  ) {
    lockViewModel?.setAction(Action.HISTORY)
    promise.resolve("requested")
  }

  @ReactMethod
  fun lock(
    promise: Promise
  ) {
    lockViewModel?.setAction(Action.LOCK)
    promise.resolve("requested")
  }

  @ReactMethod
  fun unlock(
    relock: Boolean,
    promise: Promise
  ) {
    // relock selects UNLOCK_RELOCK instead of a plain UNLOCK.
    if (relock) {
      lockViewModel?.setAction(Action.UNLOCK_RELOCK)
    } else {
      lockViewModel?.setAction(Action.UNLOCK)
    }
    promise.resolve("requested")
  }

  @ReactMethod
  fun saveLockKey(
    userName: String,
    password: String,
    supervisorKey: String,
    promise: Promise
  ) {
    Log.i(TAG, "saveLockKey, U:${userName}")
    lockViewModel?.setAuthAction(Action.SAVE_LOCK_KEY, userName, password, supervisorKey)
    promise.resolve("requested")
  }

  @ReactMethod
  fun saveSupervisorKey(
    userName: String,
    password: String,
    supervisorKey: String,
    newSupervisorKey: String,
    promise: Promise
  ) {
    Log.i(TAG, "saveSupervisorKey, U:${userName}")
    lockViewModel?.setSupervisorKeyAction(Action.SAVE_SUPERVISOR_KEY, userName, password, supervisorKey, newSupervisorKey)
    promise.resolve("requested")
  }

  @ReactMethod
  fun saveTag(
    userName: String,
    tag: String,
    supervisorKey: String,
    promise: Promise
  ) {
    lockViewModel?.setSaveTagAction(userName, tag, supervisorKey)
    promise.resolve("requested")
  }

  @ReactMethod
  fun saveConfig(
    userName: String,
    content: String,
    supervisorKey: String,
    promise: Promise
  ) {
    lockViewModel?.setSaveConfigAction(userName, content, supervisorKey)
    promise.resolve("requested")
  }

  @ReactMethod
  fun getTag(
    userName: String,
    supervisorKey: String,
    promise: Promise
  ) {
    // Reading a tag needs no password, so that argument is empty.
    lockViewModel?.setAuthAction(Action.READ_TAG, userName, "", supervisorKey)
    promise.resolve("requested")
  }

  @ReactMethod
  fun clearHistory(
    supervisorKey: String,
    promise: Promise
  ) {
    // Only the supervisor key matters for this action; user name and password are passed empty.
    lockViewModel?.setAuthAction(Action.CLEAR_HISTORY, "", "", supervisorKey)
    promise.resolve("requested")
  }

  @ReactMethod
  fun resetLock(
    supervisorKey: String,
    promise: Promise
  ) {
    // Same argument pattern as clearHistory: only the supervisor key is passed.
    lockViewModel?.setAuthAction(Action.RESET_LOCK, "", "", supervisorKey)
    promise.resolve("requested")
  }

  /**
   * Expects an even-length string of hex digits, read two characters per byte, high nibble first.
   */
  private fun fromHexString(hexString: String): ByteArray {
    val result = ByteArray(hexString.length / 2)
    for (i in hexString.indices step 2) {
      val nibble1 = Character.digit(hexString[i], 16)
      val nibble2 = Character.digit(hexString[i + 1], 16)
      // For "3F", nibble1 is 3 and nibble2 is 15, giving (3 shl 4) + 15 = 63.
      result[i / 2] = ((nibble1 shl 4) + nibble2).toByte()
    }
    return result
  }

  /**
   * Maps true to 1 and false to 0, and keeps null as null so the caller can omit the key.
   */
  private fun getBooleanIntValue(bool:Boolean?): Int? {
    if (bool == null) {
      return null
    }
    return if (bool) 1 else 0
  }

  companion object {
    const val NAME = "Calrifen"
    const val TAG = "CalrifenModule"
  }
}
