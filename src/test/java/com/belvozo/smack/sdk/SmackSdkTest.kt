package com.belvozo.smack.sdk

import android.content.Intent
import android.nfc.NfcAdapter
import com.belvozo.smack.sdk.application.lock.datapoint.LockDataPoint
import com.belvozo.smack.sdk.application.lock.datapoint.SessionType
import com.belvozo.smack.sdk.application.lock.motorcontrol.ClampingVoltage
import com.belvozo.smack.sdk.application.lock.motorcontrol.MotorControlDataPoint
import com.belvozo.smack.sdk.application.lock.motorcontrol.MotorControlParameters
import com.belvozo.smack.sdk.application.measurement.SmackMeasurementApi
import com.belvozo.smack.sdk.fake.smack.FakeSmackClient
import com.belvozo.smack.sdk.log.NoOpSmackLogger
import com.belvozo.smack.sdk.mailbox.SmackMailbox
import com.belvozo.smack.sdk.mailbox.SmackMailboxApi
import com.belvozo.smack.sdk.mailbox.exception.HeaderValidationException
import com.belvozo.smack.sdk.mailbox.exception.MailboxMessageValidResponseException
import com.belvozo.smack.sdk.mailbox.exception.WrongKeyException
import com.belvozo.smack.sdk.nfc.NfcConnection
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.doubleWordToLong
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.toHalfWord
import com.belvozo.smack.sdk.smack.DefaultSmackClient
import com.belvozo.smack.sdk.smack.SmackClient
import com.belvozo.smack.sdk.smack.exception.ResponseException
import com.belvozo.smack.sdk.smack.response.MailboxMessageValidReturnCode
import com.belvozo.smack.sdk.smack.response.SmackCommandResponse
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK's mailbox, measurement and lock APIs against the lock stand-in, reached by a tap. */
@RunWith(RobolectricTestRunner::class)
class SmackSdkTest {
    private val sdk = SmackSdk.Builder().setSmackClient(DefaultSmackClient()).build()
    private val mailboxApi = sdk.mailboxApi
    private lateinit var mailbox: SmackMailbox

    @Before
    fun tap() = runBlocking {
        // Reset first so every test starts from the same lock state and the same LOCK_ID.
        FakeSmackClient.reset(LOCK_ID)
        sdk.onNewIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, FakeSmackClient.tag()))
        // The mailbox flow can emit null before the tap's connection is made. Waiting for the
        // first non-null value makes each test start connected.
        mailbox = mailboxApi.mailbox.first { it != null }!!
    }

    private suspend fun selectSupervisor() =
        mailboxApi.writeDataPoint(mailbox, LockDataPoint.USER_SELECT, SessionType.SUPERVISOR.value)

    @Test
    fun dataPointsAreReadAndWrittenPlainAndEncrypted() = runBlocking {
        // The lock id reads back without a key. doubleWordToLong turns the four-byte word into the
        // Long that is compared with LOCK_ID.
        assertEquals(LOCK_ID, mailboxApi.readDataPoint(mailbox, LockDataPoint.LOCK_ID).doubleWordToLong())
        selectSupervisor()
        // Supervisor-guarded data points are written encrypted with DEFAULT_SUPERVISOR_KEY, and
        // read back with the same key.
        mailboxApi.writeDataPoint(mailbox, LockDataPoint.USER_NAME, "alice".toByteArray(), lockKey = DEFAULT_SUPERVISOR_KEY)
        // A freshly reset lock reports a history count of zero.
        assertArrayEquals(byteArrayOf(0), mailboxApi.readDataPoint(mailbox, LockDataPoint.HISTORY_COUNT, key = DEFAULT_SUPERVISOR_KEY))
    }

    @Test
    fun aKeyTheLockCantDecryptWithReachesWrongKeyException() = runBlocking<Unit> {
        // The supervisor session is selected first, so the refusal comes from the key and not from
        // the session.
        selectSupervisor()
        assertThrows(WrongKeyException::class.java) {
            // A key of sixteen 1-bytes is not the lock's supervisor key. assertThrows takes a
            // plain block, so the suspend call needs its own runBlocking.
            runBlocking { mailboxApi.writeDataPoint(mailbox, LockDataPoint.USER_NAME, "alice".toByteArray(), lockKey = ByteArray(16) { 1 }) }
        }
    }

    @Test
    fun aPlainRequestForAKeyGuardedDataPointIsRefused() = runBlocking<Unit> {
        val refused = assertThrows(HeaderValidationException::class.java) {
            // With no key and no supervisor session, the header itself is refused. That refusal
            // must not be treated as a wrong key.
            runBlocking { mailboxApi.writeDataPoint(mailbox, LockDataPoint.USER_NAME, "alice".toByteArray()) }
        }
        assertFalse(refused.shouldBeHandledAsWrongKeyException)
    }

    @Test
    fun aResponseToAnotherCommandReachesResponseException() {
        // Every command is answered with START_ACK and four zero bytes, so a word read gets the
        // reply to another command.
        val startAcknowledged = object : SmackClient {
            override val isConnected = flowOf(true)
            override val connection: NfcConnection? = null
            override val nfcLogger = NoOpSmackLogger()
            override suspend fun onNewConnection(nfcConnection: NfcConnection) {}
            override suspend fun sendByteArray(command: ByteArray) = byteArrayOf(SmackCommandResponse.START_ACK.value, 0, 0, 0, 0)
        }
        // The API is built on this client alone, so only the mailbox handle comes from the tap.
        assertThrows(ResponseException::class.java) { runBlocking { SmackMailboxApi(startAcknowledged).readWord(mailbox, 0) } }
    }

    @Test
    fun uidAndMailboxWords() = runBlocking {
        // The uid is the id the lock was reset with.
        assertEquals(LOCK_ID.toULong(), mailboxApi.getUid(mailbox))
        mailboxApi.writeWord(mailbox, byteArrayOf(1, 2, 3, 4), 40)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), mailboxApi.readWord(mailbox, 40))
    }

    @Test
    fun callAppFunctionWritesItsDataAfterItsWordAndTheMessageIsChecked() = runBlocking<Unit> {
        // The six data bytes land in the words after word 0: word 1 gets bytes 1..4, and word 2
        // gets 5, 6 and two zero pad bytes.
        assertEquals(3, mailboxApi.callAppFunction(mailbox, 3, byteArrayOf(1, 2, 3, 4, 5, 6)).size)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), mailboxApi.readWord(mailbox, 1))
        assertArrayEquals(byteArrayOf(5, 6, 0, 0), mailboxApi.readWord(mailbox, 2))
        assertEquals(MailboxMessageValidReturnCode.SUCCESS.value, mailboxApi.sendMailboxMessageValidCommand().word!![0])
        // Overwriting word 0 breaks the message, so the next check throws with INVALID_MESSAGE as
        // its return code.
        mailboxApi.writeWord(mailbox, byteArrayOf(0, 0, 0, 0), 0)
        val invalid = assertThrows(MailboxMessageValidResponseException::class.java) {
            runBlocking { mailboxApi.sendMailboxMessageValidCommand() }
        }
        assertEquals(MailboxMessageValidReturnCode.INVALID_MESSAGE, invalid.returnCode)
    }

    @Test
    fun measurementsAreScaledAndReadAgainWhileTheyReadZero() = runBlocking {
        val measurements = SmackMeasurementApi(sdk.smackClient)
        // Raw readings are scaled to floats, and a value that reads zero is read again, so these
        // are the values after the rereads.
        assertEquals(21.5f, measurements.getTemperature(mailbox))
        assertEquals(45.2f, measurements.getHumidity(mailbox))
        assertEquals(1013.25f, measurements.getPressure(mailbox))
        assertEquals(7, measurements.getReserved(mailbox))
    }

    @Test
    fun lockApiReadsFirmwareAndChargeAndWritesMotorParameters() = runBlocking {
        val lockApi = sdk.lockApi
        val lock = lockApi.lock.first { it != null }!!
        // The supervisor password goes from empty to "super". The lock key is then set under
        // "super", and a session is opened before any keyed read.
        lockApi.setSupervisorKey(lock, "alice", 0, "", "super")
        val key = lockApi.setLockKey(lock, "alice", 0, "super", "secret")
        lockApi.initializeSession(lock, "alice", 0, key)
        assertEquals("CalriFen lock", lockApi.getFirmwareName(lock, key))
        assertEquals("1.2.0.5", lockApi.getFirmwareVersion(lock, key))
        // Each charge read reports a higher level, so these two reads must stay in this order.
        assertEquals(25, lockApi.getChargeLevel(lock, key).percentage)
        assertEquals(50, lockApi.getChargeLevel(lock, key).percentage)
        lockApi.writeMotorControlParameters(lock, MotorControlParameters.forTimerControlled(ClampingVoltage.HIGH, 900u, 30u, 10u), key)
        // The motor write is read back through the mailbox API with the key's raw bytes. The off
        // time of 10 is stored as a half-word.
        val offTime = mailboxApi.readDataPoint(mailbox, MotorControlDataPoint.TIMER_CONTROLLED_OFF_TIME, key = key.byteArray)
        assertArrayEquals(10.toUShort().toHalfWord(), offTime)
    }

    @Test
    fun aResetTheLockRefusesWithAHighErrorCodeFails() = runBlocking<Unit> {
        val lockApi = sdk.lockApi
        val lock = lockApi.lock.first { it != null }!!
        lockApi.setSupervisorKey(lock, "alice", 0, "", "super")
        // Error code 1 is accepted, while 7 makes resetLock throw IllegalStateException.
        lockApi.resetLock(lock, "alice", 0, "super", 1)
        assertThrows(IllegalStateException::class.java) {
            runBlocking { lockApi.resetLock(lock, "alice", 0, "super", 7) }
        }
    }

    companion object {
        /**
         * The id fits in 32 bits, as the double-word read back in the tests needs.
         */
        const val LOCK_ID = 0x1234_5678L
        val DEFAULT_SUPERVISOR_KEY = ByteArray(16)
    }
}
