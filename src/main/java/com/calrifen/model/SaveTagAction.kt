package com.calrifen.model

/**
 * As in SaveConfigAction, the password is always empty and the action is fixed to SAVE_TAG.
 */
open class SaveTagAction(
    userName: String,
    lockKey: ByteArray? = null,
    supervisorKey: String? = "",
    val tag: String? = "",
) : LockAuthAction(Action.SAVE_TAG, userName, lockKey = lockKey, password = "", supervisorKey = supervisorKey)
