/*
 * Reads a charge level from a mailbox with two data point reads: the raw threshold gives the
 * maximum and the raw charge gives the current value. Each read passes the same nullable key, and
 * each result becomes an unsigned 16-bit value before both form a ChargeLevel.
 */
package com.belvozo.smack.sdk.smack.charge

import com.belvozo.smack.sdk.mailbox.MailboxApi
import com.belvozo.smack.sdk.mailbox.SmackMailbox
import com.belvozo.smack.sdk.mailbox.datapoint.MailboxDataPoint
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.halfWordToUShort

class ChargeLevelController(private val mailboxApi: MailboxApi) {

    suspend fun getChargeLevel(
        mailbox: SmackMailbox,
        encryptionDecryptionKey: ByteArray?
    ): ChargeLevel {
        // The reads run one after another, threshold first, so the two values come from separate
        // mailbox reads.
        val maxCharge = getMaxCharge(mailbox, encryptionDecryptionKey)
        val currentCharge = getCurrentCharge(mailbox, encryptionDecryptionKey)
        return ChargeLevel(currentCharge, maxCharge)
    }

    private suspend fun getMaxCharge(
        mailbox: SmackMailbox,
        encryptionDecryptionKey: ByteArray?
    ): UShort {
        val result = mailboxApi.readDataPoint(
            mailbox,
            MailboxDataPoint.CHARGE_RAW_THRESHOLD,
            null,
            encryptionDecryptionKey
        )
        return result.halfWordToUShort()
    }

    private suspend fun getCurrentCharge(
        mailbox: SmackMailbox,
        encryptionDecryptionKey: ByteArray?
    ): UShort {
        val result = mailboxApi.readDataPoint(
            mailbox,
            MailboxDataPoint.CHARGE_RAW,
            null,
            encryptionDecryptionKey
        )
        return result.halfWordToUShort()
    }
}
