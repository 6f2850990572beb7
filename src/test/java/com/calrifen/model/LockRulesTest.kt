package com.calrifen.model

import android.nfc.NdefMessage
import android.os.Looper
import com.belvozo.smack.sdk.SmackSdk
import com.belvozo.smack.sdk.application.lock.Lock
import com.belvozo.smack.sdk.application.lock.LockApi
import com.belvozo.smack.sdk.application.lock.exception.LockIdValidationException
import com.belvozo.smack.sdk.application.lock.key.KeyGenerator
import com.belvozo.smack.sdk.application.lock.key.LockKey
import com.belvozo.smack.sdk.application.lock.motorcontrol.ClampingVoltage
import com.belvozo.smack.sdk.application.lock.motorcontrol.ConfigMethod
import com.belvozo.smack.sdk.application.lock.motorcontrol.MotorControlDataPoint
import com.belvozo.smack.sdk.application.lock.motorcontrol.MotorControlParameters
import com.belvozo.smack.sdk.application.lock.validator.CalriFenValidator
import com.belvozo.smack.sdk.cryptography.Cryptography
import com.belvozo.smack.sdk.mailbox.SmackMailbox
import com.belvozo.smack.sdk.smack.charge.ChargeLevel
import com.calrifen.model.LockActionNdefExtensions.assembleNdefMessage
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the lock jobs rest on: keys, encryption, validation, tag assembly, motor parameters and status lists. */
@RunWith(RobolectricTestRunner::class)
class LockRulesTest {
    private val lock = Lock(SmackMailbox(0u, 0), LOCK_ID, 2, false, false, 0u)

    @Test
    fun keysDependOnPasswordAndLockIdAndPasswordsAreAtMost16Bytes() {
        assertArrayEquals(KeyGenerator.generateKey(LOCK_ID, "secret").byteArray, KeyGenerator.generateKey(LOCK_ID, "secret").byteArray)
        assertNotEquals(KeyGenerator.generateKey(LOCK_ID, "secret").byteArray.toList(), KeyGenerator.generateKey(LOCK_ID + 1, "secret").byteArray.toList())
        // Seventeen one-byte characters exceed the 16-byte password limit.
        assertThrows(IllegalArgumentException::class.java) { KeyGenerator.generateKey(LOCK_ID, "a".repeat(17)) }
    }

    @Test
    fun xorChainedBlocksRoundTripAndEqualBlocksEncryptApart() {
        val key = ByteArray(16) { it.toByte() }
        val plain = ByteArray(32) { 7 }
        val encrypted = Cryptography.encryptToXORed16ByteBlocks(plain, key)
        // The two plain blocks are equal, yet the chaining makes their encrypted blocks differ.
        assertNotEquals(encrypted.copyOf(16).toList(), encrypted.copyOfRange(16, 32).toList())
        assertArrayEquals(plain, Cryptography.decryptFromXORed16ByteBlocks(encrypted, key))
    }

    @Test
    fun validatorRefusesLongUserNamesAndOtherLockIds() {
        val validator = CalriFenValidator()
        // Forty one-byte characters pass, while 21 "é" (42 UTF-8 bytes) fail, so the limit is not
        // a plain character count.
        validator.validateUserNameOrThrow("a".repeat(40))
        assertThrows(IllegalArgumentException::class.java) { validator.validateUserNameOrThrow("é".repeat(21)) }
        assertThrows(LockIdValidationException::class.java) { validator.validateLockIdOrThrow(lock, LOCK_ID + 1) }
    }

    @Test
    fun tagIsAssembledAsAnNdefMessageAndPaddedInto128ByteChunks() = runBlocking {
        // A tag starting with '1' gives three records, and one starting with '0' gives one.
        val bytes = SaveTagAction("alice", null, "super", "1Front door").assembleNdefMessage(LOCK_ID)!!
        val prefix = LockActionNdefExtensions.NDEF_PREFIX
        assertArrayEquals(prefix, bytes.copyOf(prefix.size))
        // The message ends with the 0xFE terminator and a 0 byte. A single length byte follows the
        // prefix.
        assertArrayEquals(byteArrayOf(0xFE.toByte(), 0), bytes.copyOfRange(bytes.size - 2, bytes.size))
        val message = NdefMessage(bytes.copyOfRange(prefix.size + 1, bytes.size - 2))
        assertEquals(bytes[prefix.size].toInt(), message.byteArrayLength)
        assertEquals(3, message.records.size)
        assertEquals(1, NdefMessage(SaveTagAction("alice", null, "super", "0Back door").assembleNdefMessage(LOCK_ID)!!
            .let { it.copyOfRange(prefix.size + 1, it.size - 2) }).records.size)
        // 301 characters push the message past what one length byte holds, so 0xFF is followed by
        // a two-byte big-endian length.
        val long = SaveTagAction("alice", null, "super", "0" + "x".repeat(300)).assembleNdefMessage(LOCK_ID)!!
        assertEquals(0xFF.toByte(), long[prefix.size])
        val longMessage = NdefMessage(long.copyOfRange(prefix.size + 3, long.size - 2))
        assertEquals(longMessage.byteArrayLength, (long[prefix.size + 1].toInt() and 0xFF shl 8) or (long[prefix.size + 2].toInt() and 0xFF))
        // Chunks are filled out to 128 bytes with 0xFF. 129 bytes need two chunks.
        val chunks = LockActionNdefExtensions.toPaddedByteArray(bytes, 128)
        assertEquals(listOf(128), chunks.map { it.size })
        assertEquals(0xFF.toByte(), chunks[0][127])
        assertEquals(2, LockActionNdefExtensions.toPaddedByteArray(ByteArray(129), 128).size)
    }

    @Test
    fun motorParametersNeedTheFieldsOfTheirConfigMethod() {
        val data = MotorControlParameters.forVoltageControlled(ClampingVoltage.LOW, 900u, 2800u, 3100u).data
        assertArrayEquals(ConfigMethod.STEPWISE_VOLTAGE_CONTROLLED.valueArray, data[MotorControlDataPoint.CONFIG_METHOD])
        // The voltage-controlled factory sets five data points.
        assertEquals(5, data.size)
        // The private eight-argument constructor is reached by reflection so each method can be
        // built with one of its fields null. The IllegalArgumentException arrives wrapped in
        // InvocationTargetException.
        val constructor = MotorControlParameters::class.java.declaredConstructors.first { it.parameterCount == 8 }
        constructor.isAccessible = true
        val oneFieldEach = mapOf(
            ConfigMethod.SINGLE_STEP_CONTROL to listOf(null, 1u, 1u, 1u, 1u),
            ConfigMethod.STEPWISE_VOLTAGE_CONTROLLED to listOf(1u, 1u, null, 1u, 1u),
            ConfigMethod.STEPWISE_TIMER_CONTROLLED to listOf(1u, 1u, 1u, 1u, null),
        )
        oneFieldEach.forEach { (method, fields) ->
            val missing = assertThrows(InvocationTargetException::class.java) {
                // Arguments: voltage, 900, method, then the five optional fields.
                constructor.newInstance(ClampingVoltage.LOW, 900.toShort(), method, *fields.map { it?.toUShort() }.toTypedArray())
            }
            assertTrue(missing.cause is IllegalArgumentException)
        }
    }

    /** Runs [action] through LockViewModel on a lock that answers [statuses]; returns the final status. */
    private fun control(action: Action, statuses: List<Int>): LockStatus {
        val sdk = SmackSdk.Builder().build()
        val testLock = lock
        // Delegates to the SDK's lock API, but pins the lock and makes lock and unlock answer with
        // the given statuses. It is swapped into the SDK's private field.
        val lockApi = object : LockApi by sdk.lockApi {
            override val lock = flowOf(testLock)
            override suspend fun initializeSession(lock: Lock, userName: String, dateTimeInSeconds: Long, lockKey: LockKey) {}
            override suspend fun getChargeLevel(lock: Lock, lockKey: LockKey) = ChargeLevel(100u, 100u)
            override suspend fun lock(lock: Lock, lockKey: LockKey) = statuses
            override suspend fun unlock(lock: Lock, lockKey: LockKey, autoRelock: Boolean) = statuses
        }
        SmackSdk::class.java.getDeclaredField("lockApi").apply { isAccessible = true }.set(sdk, lockApi)
        val model = LockViewModel(ReactApplicationContext(RuntimeEnvironment.getApplication()), sdk)
        val states = mutableListOf<LockViewState>()
        // Work on Main runs only as the loop below idles the main looper.
        val collecting = CoroutineScope(Dispatchers.Main).launch { model.viewState.collect { states.add(it) } }
        model.setLockKey("alice", LockKey(ByteArray(16)))
        model.setAction(action)
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            // The first state at or above STATUS_SUCCESS for this action ends the run, so error
            // states end it too.
            states.firstOrNull { it.targetAction == action && it.status.value >= LockStatus.STATUS_SUCCESS.value }?.let {
                collecting.cancel()
                return it.status
            }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        }
        throw AssertionError("$action did not end: $states")
    }

    @Test
    fun unlockWithRelockNeedsTheUnlockCodeThenTheLockCode() {
        // Unlock with relock succeeds only when both halves are present. The unlock half alone, or
        // the lock half with a stray code, ends in error.
        assertEquals(LockStatus.STATUS_SUCCESS, control(Action.UNLOCK_RELOCK, listOf(0xE1, 0x11, 0xE2, 0x21)))
        assertEquals(LockStatus.STATUS_ERROR, control(Action.UNLOCK_RELOCK, listOf(0xE1, 0x10)))
        assertEquals(LockStatus.STATUS_ERROR, control(Action.UNLOCK_RELOCK, listOf(0xE2, 0x20, 0x10)))
    }

    @Test
    fun unlockAndLockAcceptOnlyTheirOwnCodes() {
        // Each action accepts only its own result codes. A valid code from the other action still
        // ends in error.
        assertEquals(LockStatus.STATUS_SUCCESS, control(Action.UNLOCK, listOf(0xE1, 0x10)))
        assertEquals(LockStatus.STATUS_ERROR, control(Action.UNLOCK, listOf(0xE1, 0x30)))
        assertEquals(LockStatus.STATUS_SUCCESS, control(Action.LOCK, listOf(0xE2, 0x21)))
        assertEquals(LockStatus.STATUS_ERROR, control(Action.LOCK, listOf(0xE2, 0x10)))
    }

    companion object {
        const val LOCK_ID = 0x5A17_C0DEL
    }
}
