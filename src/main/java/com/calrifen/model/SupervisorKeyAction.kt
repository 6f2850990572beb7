/*
 * Key-change request whose action the caller chooses, forwarding credentials to LockAuthAction and
 * adding newSupervisorKey, empty by default.
 */
package com.calrifen.model

import com.belvozo.smack.sdk.application.lock.key.LockKey

class SupervisorKeyAction(
    action: Action,
    userName: String,
    lockKey: LockKey? = null,
    password: String,
    supervisorKey: String = "",
    val newSupervisorKey: String = "",
) : LockAuthAction(action, userName, lockKey = lockKey, password = password, supervisorKey = supervisorKey)
