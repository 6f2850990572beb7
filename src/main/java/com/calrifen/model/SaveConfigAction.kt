/*
 * Config-write request that fixes the action to SAVE_CONFIG, passes an empty password and carries
 * the config content.
 */
package com.calrifen.model

import com.belvozo.smack.sdk.application.lock.key.LockKey

open class SaveConfigAction(
    userName: String,
    lockKey: LockKey? = null,
    supervisorKey: String? = "",
    val content: String? = "",
) : LockAuthAction(Action.SAVE_CONFIG, userName, lockKey = lockKey, password = "", supervisorKey = supervisorKey)
