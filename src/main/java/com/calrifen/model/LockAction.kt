/*
 * Carries an operation, a user name defaulting to "dummy", and an optional key.
 */
package com.calrifen.model

import com.belvozo.smack.sdk.application.lock.key.LockKey

open class LockAction(
  var action: Action,
  var userName: String = "dummy",
  var lockKey: LockKey? = null,
)
