package com.calrifen.model

import com.belvozo.smack.sdk.application.lock.Lock

// Pairs the latest action with the latest lock
internal object LockViewModelLockViewStateFlow2 {
  /**
   * Combines the latest action and lock into one pair for the view state.
   */
  suspend operator fun invoke(
    action: LockAction,
    lock: Lock,
  ): Pair<LockAction, Lock> = Pair(action, lock)
}
