/*
 * Delivers lock status maps to JavaScript as "onLockStatusUpdate" events, one at a time and at
 * least 100 ms apart. When nothing is being sent, enqueueEvent sends at once; otherwise the map
 * waits in the queue until a main-thread callback clears the busy flag and sends the next item.
 */
package com.calrifen

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class EventSendQueue(
  private val reactContext: ReactApplicationContext,
) {
  private val eventQueue: MutableList<ReadableMap> = mutableListOf()
  /**
   * True from each send until its 100 ms callback runs; while it is true, new events are only
   * queued.
   */
  private var isSendingEvent: Boolean = false
  private var eventHandler: Handler? = null

  fun enqueueEvent(eventData: ReadableMap) {
    this.eventQueue.add(eventData)
    Log.i("SmackNfc", "enqueue event: ${eventData.getInt("action")}, ${eventData.getInt("status")}")
    if (!this.isSendingEvent) this.sendQueuedEvent()
  }

  private fun sendQueuedEvent() {
    // An empty queue ends the chain with the flag left false, so the next enqueue sends
    // immediately.
    if (this.eventQueue.isEmpty()) return
    val eventData = eventQueue.removeAt(0)
    this.sendEvent(eventData)

    this.isSendingEvent = true
    if (this.eventHandler == null) {
      this.eventHandler = Handler(Looper.getMainLooper())
    }
    // Space events apart so the JS side receives them one at a time
    this.eventHandler!!.postDelayed(
      {
        isSendingEvent = false
        sendQueuedEvent()
      },
      100,
    )
  }

  private fun sendEvent(eventData: ReadableMap) {
    this.reactContext
      .getJSModule(
        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
      )
      .emit("onLockStatusUpdate", eventData)
  }
}
