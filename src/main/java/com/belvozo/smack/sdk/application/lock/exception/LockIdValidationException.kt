package com.belvozo.smack.sdk.application.lock.exception

import com.belvozo.smack.sdk.application.lock.Lock
import com.belvozo.smack.sdk.smack.exception.SmackException

/**
 * The lock answered with a lock id that is not its own.
 */
class LockIdValidationException(val lock: Lock, val lockId: Long) :
    SmackException("Lock id $lockId does not match the lock's id ${lock.lockId}.")
