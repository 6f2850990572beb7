package com.belvozo.smack.sdk.application.lock

import com.belvozo.smack.sdk.mailbox.SmackMailbox

/**
 * Data Class implementation for Lock
 *
 * @param mailbox, Smack mailbox information
 * @param lockId, Lock Id
 * @param lockType, Lock Type
 * @param isNew, Identifies if Lock is new or not
 * @param isDefSupervisor, Identifies if Lock got default Supervisor password
 * @param sn, Lock serial number
 */
data class Lock(val mailbox: SmackMailbox, val lockId: Long, val lockType: Int, val isNew: Boolean, val isDefSupervisor: Boolean, var sn: ULong)
