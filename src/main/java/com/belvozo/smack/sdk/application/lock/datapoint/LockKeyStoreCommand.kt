/*
 * Holds two command byte arrays, each decoded once from a hex string when the object is first
 * used.
 */
package com.belvozo.smack.sdk.application.lock.datapoint

import com.belvozo.smack.sdk.nfc.communication.asHexToByteArray

object LockKeyStoreCommand {

    val value: ByteArray = "".asHexToByteArray()

    val supervisorValue: ByteArray = "".asHexToByteArray()
}
