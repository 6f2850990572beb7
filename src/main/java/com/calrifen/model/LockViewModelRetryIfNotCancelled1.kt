package com.calrifen.model

import java.util.concurrent.CancellationException

// Retries on any failure except cancellation
internal object LockViewModelRetryIfNotCancelled1 {
  /**
   * Returns true to retry; only cancellation stops the loop.
   */
  suspend operator fun invoke(e: Throwable): Boolean = e !is CancellationException
}
