/*
 * Gives each lock operation a fixed integer code, from 0 to 14.
 */
package com.calrifen.model

enum class Action(
  val value: Int,
) {
  IDLE(0),
  CHARGE(1),
  LOGIN(2),
  LOCK(3),
  UNLOCK(4),
  INFO(5),
  HISTORY(6),
  SAVE_LOCK_KEY(7),
  SAVE_SUPERVISOR_KEY(8),
  SAVE_TAG(9),
  READ_TAG(10),
  RESET_LOCK(11),
  CLEAR_HISTORY(12),
  UNLOCK_RELOCK(13),
  SAVE_CONFIG(14),
}
