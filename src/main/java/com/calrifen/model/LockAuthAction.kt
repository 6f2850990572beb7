package com.calrifen.model

/**
 * Adds credentials; supervisorKey defaults to an empty string rather than null.
 */
open class LockAuthAction(
  action: Action,
  userName: String,
  lockKey: UByteArray? = null,
  val password: String,
  val supervisorKey: String? = "",
) : LockAction(action, userName, lockKey)
