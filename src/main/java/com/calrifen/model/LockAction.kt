package com.calrifen.model

/**
 * Base request; userName defaults to "dummy" when none is given.
 */
open class LockAction(
  var action: Action,
  var userName: String = "dummy",
  var lockKey: UByteArray? = null,
)
