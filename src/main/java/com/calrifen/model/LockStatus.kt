/*
 * Progress states of a lock operation; an error uses code 99.
 */
package com.calrifen.model

enum class LockStatus(
  val value: Int,
) {
  STATUS_IDLE(0),
  STATUS_SEARCHING(1),
  STATUS_LOADING(2),
  STATUS_CONNECTED(3),
  STATUS_PERFORM_ACTION(4),
  STATUS_SUCCESS(5),
  STATUS_ERROR(99),
}
