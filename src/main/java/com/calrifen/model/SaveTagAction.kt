/*
 * Tag-write request that fixes the action to SAVE_TAG, passes an empty password and carries the
 * tag text.
 */
package com.calrifen.model

import com.belvozo.smack.sdk.application.lock.key.LockKey

open class SaveTagAction(
    userName: String,
    lockKey: LockKey? = null,
    supervisorKey: String? = "",
    val tag: String? = "",
) : LockAuthAction(Action.SAVE_TAG, userName, lockKey = lockKey, password = "", supervisorKey = supervisorKey)
