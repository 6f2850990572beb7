/*
 * Wraps the single supervisor-count byte read from the lock, where a count of zero marks the
 * default supervisor.
 */
package com.belvozo.smack.sdk.application.lock.datapoint

import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.toByte

data class SupervisorCount(val value: Byte){

    val isDefSupervisor
        get() = value == DEF_SUPERVISOR_VALUE

    companion object {
        const val DEF_SUPERVISOR_VALUE: Byte = 0x00
        fun ByteArray.toSupervisorCount() = SupervisorCount(toByte())
    }
}
