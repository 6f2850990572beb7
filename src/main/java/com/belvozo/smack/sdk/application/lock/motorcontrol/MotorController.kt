/*
 * Writes each motor control parameter of a lock into the lock's mailbox, one data point per entry,
 * and logs the parameter name and value before each write.
 */
package com.belvozo.smack.sdk.application.lock.motorcontrol

import com.belvozo.smack.sdk.application.lock.Lock
import com.belvozo.smack.sdk.mailbox.MailboxApi
import com.belvozo.smack.sdk.mailbox.SmackMailboxApi
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.toNumberString
import com.belvozo.smack.sdk.smack.SmackClient
import com.belvozo.smack.sdk.smack.response.SmackResponse

class MotorController(
    private val smackClient: SmackClient,
    private val mailboxApi: MailboxApi = SmackMailboxApi(smackClient),
) {
    /**
     * Writes run one after another in the iteration order of parameters.data, and the outer list
     * holds one response list per parameter in that order. An exception from any write stops the
     * remaining writes.
     */
    suspend fun writeMotorControlParameters(
        lock: Lock,
        parameters: MotorControlParameters,
        lockKey: ByteArray,
    ): List<List<SmackResponse>> =
        parameters.data.map { (dataPoint, value) ->
            smackClient.nfcLogger.logVerbose("Writing motor control parameter: ${dataPoint.name} -> $value (${value.toNumberString()})")
            mailboxApi.writeDataPoint(lock.mailbox, dataPoint, value, lockKey = lockKey)
        }
}
