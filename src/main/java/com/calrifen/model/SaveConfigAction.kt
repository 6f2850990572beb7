package com.calrifen.model

/**
 * The password is always passed to the parent as an empty string; access rests on lockKey or
 * supervisorKey.
 */
open class SaveConfigAction(
    userName: String,
    lockKey: ByteArray? = null,
    supervisorKey: String? = "",
    val content: String? = "",
) : LockAuthAction(Action.SAVE_CONFIG, userName, lockKey = lockKey, password = "", supervisorKey = supervisorKey)
