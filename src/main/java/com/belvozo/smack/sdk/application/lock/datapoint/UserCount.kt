/*
 * Wraps the single user-count byte read from the lock, where a count of zero marks the lock as
 * new.
 */
package com.belvozo.smack.sdk.application.lock.datapoint

import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.toByte

data class UserCount(val value: Byte){

    val isNewLock
        get() = value == NEW_LOCK_VALUE

    companion object {
        const val NEW_LOCK_VALUE: Byte = 0x00
        fun ByteArray.toUserCount() = UserCount(toByte())
    }
}
