/*
 * Snapshot of a lock operation's status, target action, auth flags and result map.
 */
package com.calrifen.model

import com.facebook.react.bridge.ReadableMap
import com.belvozo.smack.sdk.application.lock.Lock

data class LockViewState(
    var status: LockStatus,
    var lock: Lock?,
    var targetAction: Action,
    var needAuth: Boolean? = false,
    var isDefSupervisor: Boolean? = false,
    var isNew: Boolean? = false,
    var actionResult: ReadableMap? = null
) {
    /**
     * These three are read from lock once at construction, so assigning a new lock later leaves
     * them unchanged.
     */
    val lockId: Long? = lock?.lockId

    val isNewLock: Boolean? = lock?.isNew
    val isDefLock: Boolean? = lock?.isDefSupervisor
}
