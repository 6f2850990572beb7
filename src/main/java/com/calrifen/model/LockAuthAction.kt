/*
 * Adds a password and an optional supervisor key, defaulting to empty, to LockAction.
 */
package com.calrifen.model

import com.belvozo.smack.sdk.application.lock.key.LockKey

open class LockAuthAction(
  action: Action,
  userName: String,
  lockKey: LockKey? = null,
  val password: String,
  val supervisorKey: String? = "",
) : LockAction(action, userName, lockKey)
