package com.belvozo.smack.sdk.fake.smack

import android.nfc.INfcTag
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.TagTechnology
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import com.belvozo.smack.sdk.application.lock.datapoint.LockControl
import com.belvozo.smack.sdk.application.lock.datapoint.LockDataPoint
import com.belvozo.smack.sdk.application.lock.datapoint.SessionType
import com.belvozo.smack.sdk.application.lock.motorcontrol.MotorControlDataPoint
import com.belvozo.smack.sdk.application.measurement.datapoint.MeasurementDataPoint
import com.belvozo.smack.sdk.cryptography.Cryptography
import com.belvozo.smack.sdk.mailbox.HeaderFlag
import com.belvozo.smack.sdk.mailbox.MailboxController
import com.belvozo.smack.sdk.mailbox.MailboxWordFactory
import com.belvozo.smack.sdk.mailbox.datapoint.DataPoint
import com.belvozo.smack.sdk.mailbox.datapoint.MailboxDataPoint
import com.belvozo.smack.sdk.mailbox.request.transformer.MailboxWordIndex
import com.belvozo.smack.sdk.mailbox.response.HeaderResponse
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.WORD_SIZE_BYTES
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.doubleWordToLong
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.halfWordToUShort
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.toDoubleWord
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.toHalfWord
import com.belvozo.smack.sdk.nfc.communication.asHexToByteArray
import com.belvozo.smack.sdk.smack.request.SmackCommand
import com.belvozo.smack.sdk.smack.response.MailboxMessageValidReturnCode
import com.belvozo.smack.sdk.smack.response.SmackCommandResponse
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.ByteBuffer

/**
 * STAND-IN for the lock hardware (an NFC lock with a SmAcK chip), which can't be had here.
 *
 * It is the chip's side of the SDK's own mailbox protocol, decoded with the SDK's classes, and
 * answers from its own state: a lock with an id, keys, a bolt, a charge, a history, tag and
 * config chunks, sensors and motor parameters. [tag] is what a tap delivers: an android.nfc.Tag
 * whose NfcA calls reach this lock; [disconnect] ends every open link (the tag is taken away).
 */
object FakeSmackClient {
    private const val SUCCESS = 0
    private const val TAG_LOST = 2
    private const val UNKNOWN_FLAG = 0x80
    private const val FULL_CHARGE = 1000
    private val DEFAULT_SUPERVISOR_KEY = ByteArray(16)
    private val RESET_COMMAND = "33 68 27 F5".asHexToByteArray()
    private val TAG_STORE_COMMAND = "6F 5A 11 B3".asHexToByteArray()
    private val CONFIG_STORE_COMMAND = "C6 DF 54 EB".asHexToByteArray()
    private val DATA_POINTS: Map<UShort, DataPoint> =
        listOf<Array<out DataPoint>>(
            LockDataPoint.values(), MailboxDataPoint.values(),
            MeasurementDataPoint.values(), MotorControlDataPoint.values(),
        ).flatMap { it.toList() }.associateBy { it.value }
    private val GUARDED = setOf(
        LockDataPoint.DATE, LockDataPoint.USER_NAME, LockDataPoint.LOCK_KEY, LockDataPoint.LOCK_KEY_CHECK,
        LockDataPoint.LOCK_KEY_STORE, LockDataPoint.ARM, LockDataPoint.CONTROL, LockDataPoint.CONTROL_PROGRESS,
        LockDataPoint.RESET_LOCK, LockDataPoint.HISTORY_COUNT, LockDataPoint.HISTORY_INDEX,
        LockDataPoint.HISTORY_ENTRY,
    ) + MotorControlDataPoint.values()

    private var lock = Lock()
    private var generation = 0
    private var nextHandle = 1
    private val links = mutableMapOf<Int, Int>()

    /** The lock's state; a new one is a new lock. */
    private class Lock(val lockId: Long = 0x5A17_C0DEL) {
        val words = mutableMapOf<Int, ByteArray>()
        val keys = mutableListOf<ByteArray>()
        val history = mutableListOf<Triple<Byte, Long, String>>()
        val tag = mutableListOf<ByteArray>()
        val config = mutableListOf<ByteArray>()
        val motor = mutableMapOf<DataPoint, ByteArray>()
        val sensorsReady = mutableSetOf<DataPoint>()
        var session = SessionType.USER
        var date = 0L
        var userName = ""
        var pendingKey: ByteArray? = null
        var pendingChunk: ByteArray? = null
        var resetFlag = 0
        var operateResult = 0
        var operatedDataPoint: DataPoint = LockDataPoint.OPERATE_RESULT
        var armed: LockControl? = null
        var control: LockControl? = null
        var progress = 0
        var status = 0
        var charge = 0
        var tagIndex = 0
        var historyIndex = 0
    }

    /** Takes the lock away and brings a new one with [lockId]: no keys, chunks or history. */
    @Synchronized
    fun reset(lockId: Long = 0x5A17_C0DEL) {
        generation++
        lock = Lock(lockId)
    }

    /** A new tag, as a tap delivers it. */
    @Synchronized
    fun tag(): Tag {
        val handle = nextHandle++
        val extras = Bundle().apply {
            putShort("sak", 0x08)
            putByteArray("atqa", byteArrayOf(0x44, 0x00))
        }
        val service = Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { proxy, method, args ->
            answer(proxy, method, args ?: emptyArray())
        } as INfcTag
        return Tag(lock.lockId.toDoubleWord(), intArrayOf(TagTechnology.NFC_A), arrayOf(extras), handle, 0L, service)
    }

    /** Ends every open link; a link made after this works again. */
    @Synchronized
    fun disconnect() {
        generation++
    }

    @Synchronized
    private fun answer(proxy: Any, method: Method, args: Array<Any?>): Any? = when (method.name) {
        "isTagUpToDate" -> true
        "connect" -> {
            links[args[0] as Int] = generation
            lock.charge = 0
            lock.sensorsReady.clear()
            SUCCESS
        }
        "isPresent" -> links[args[0]] == generation
        "transceive" ->
            if (links[args[0]] == generation) TransceiveResult(SUCCESS, transceive(args[1] as ByteArray))
            else TransceiveResult(TAG_LOST, null)
        "getMaxTransceiveLength" -> 253
        "asBinder" -> Binder().apply { attachInterface(proxy as IInterface, INfcTag::class.java.name) }
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args[0]
        "toString" -> "FakeSmackClient tag service"
        else -> when (method.returnType) {
            Boolean::class.javaPrimitiveType -> false
            Int::class.javaPrimitiveType -> SUCCESS
            else -> null
        }
    }

    /** One SmAcK request: the command byte, a word address, and for writes the word. */
    private fun transceive(request: ByteArray): ByteArray {
        val command = SmackCommand.values().first { it.value == request[0] }
        val index = request.copyOfRange(1, 3).halfWordToUShort().toInt() - MailboxController.MAILBOX_START_ADDRESS.toInt()
        val ack = SmackCommandResponse.values().first { it.relatedSmackCommand == command }.value
        return byteArrayOf(ack) + when (command) {
            SmackCommand.START -> byteArrayOf()
            SmackCommand.READ_WORD -> word(index)
            SmackCommand.WRITE_WORD -> byteArrayOf().also { lock.words[index] = request.copyOfRange(3, 7) }
            SmackCommand.MAILBOX_MESSAGE_VALID -> byteArrayOf(processMessage().value, 0, 0, 0)
        }
    }

    private fun word(index: Int) = lock.words[index] ?: ByteArray(WORD_SIZE_BYTES)

    /** Runs the message in the mailbox and writes the answer into it. */
    private fun processMessage(): MailboxMessageValidReturnCode {
        val callApp = word(MailboxWordIndex.CALL_APP_FUNCTION_WORD_INDEX)
        if (callApp[0] != MailboxWordFactory.CALL_APP_FUNCTION) return MailboxMessageValidReturnCode.INVALID_MESSAGE
        // Application functions other than 0 (data points) take their data words and answer nothing.
        if (callApp[1] != 0.toByte()) return MailboxMessageValidReturnCode.SUCCESS
        val header = HeaderResponse(word(MailboxWordIndex.HEADER_WORD_INDEX))
        val encrypted = HeaderFlag.PAYLOAD_IS_ENCRYPTED in HeaderFlag.findMatching(header.flags)
        // An encrypted request gets an encrypted answer, flagged as such.
        val encryptedFlag = listOfNotNull(HeaderFlag.PAYLOAD_IS_ENCRYPTED.takeIf { encrypted }).toTypedArray()
        val payload = (0 until header.dataSize.toInt() / WORD_SIZE_BYTES).fold(byteArrayOf()) { bytes, i ->
            bytes + word(MailboxWordIndex.ENCRYPTION_SEED_WORD_INDEX + i)
        }
        val keys = if (!encrypted) listOf(null) else if (lock.session == SessionType.SUPERVISOR && lock.keys.isEmpty()) {
            listOf(DEFAULT_SUPERVISOR_KEY)
        } else {
            lock.keys
        }
        for (key in keys) {
            val plain = key?.let { Cryptography.decryptFromXORed16ByteBlocks(payload, it) } ?: payload
            val dataPoint = DATA_POINTS[plain.copyOfRange(6, 8).halfWordToUShort()] ?: continue
            val code = plain[4]
            if (code != dataPoint.dataType.readValue && code != dataPoint.dataType.writeValue) continue
            val size = plain[5].toInt() and 0xff
            if (key == null && dataPoint in GUARDED) return respond(HeaderFlag.ERROR_DATA_POINT_NOT_DEFINED)
            val data = if (code == dataPoint.dataType.writeValue) plain.copyOfRange(8, 8 + size) else null
            val answer = try {
                if (data != null) byteArrayOf().also { write(dataPoint, data) } else read(dataPoint)
            } catch (e: RuntimeException) {
                return respond(HeaderFlag.ERROR_INVALID_DATA, *encryptedFlag)
            }
            val body = plain.copyOfRange(0, 4) + byteArrayOf(code, answer.size.toByte()) + dataPoint.value.toHalfWord() + answer
            return respond(*encryptedFlag, body = body, key = key)
        }
        return respond(
            if (encrypted) HeaderFlag.ERROR_INVALID_DATA else HeaderFlag.ERROR_DATA_POINT_NOT_DEFINED,
            *encryptedFlag,
        )
    }

    private fun respond(vararg flags: HeaderFlag, body: ByteArray = byteArrayOf(), key: ByteArray? = null): MailboxMessageValidReturnCode {
        val payload = key?.let { Cryptography.encryptToXORed16ByteBlocks(body, it) } ?: body
        lock.words[MailboxWordIndex.HEADER_WORD_INDEX] =
            ((payload.size + WORD_SIZE_BYTES - 1) / WORD_SIZE_BYTES * WORD_SIZE_BYTES).toUShort().toHalfWord() +
            HeaderFlag.bitwiseOr(HeaderFlag.RESPONSE, *flags).toHalfWord()
        payload.toList().chunked(WORD_SIZE_BYTES).forEachIndexed { i, word ->
            lock.words[MailboxWordIndex.ENCRYPTION_SEED_WORD_INDEX + i] = word.toByteArray().copyOf(WORD_SIZE_BYTES)
        }
        return MailboxMessageValidReturnCode.SUCCESS
    }

    private fun read(dataPoint: DataPoint): ByteArray = with(lock) {
        when (dataPoint) {
            LockDataPoint.LOCK_ID -> lockId.toDoubleWord()
            // config version, firmware version, manufacturer serial, lock type, model, ROM version
            LockDataPoint.LOCK_INFO -> byteArrayOf(0x00, 0x01, 0x01, 0x02, 0x07, 0x02, 0x01, 0x03)
            LockDataPoint.USER_COUNT, LockDataPoint.SU_COUNT -> byteArrayOf(keys.size.toByte())
            LockDataPoint.LOCK_KEY_CHECK ->
                Cryptography.encrypt16Byte(lockId.toDoubleWord() + lockId.toDoubleWord(), checkNotNull(pendingKey))
            LockDataPoint.OPERATE_RESULT ->
                byteArrayOf(0, 0, 0, operateResult.toByte(), status.toByte(), 0) + operatedDataPoint.value.toHalfWord()
            LockDataPoint.CONTROL_PROGRESS -> byteArrayOf(moveBolt().toByte())
            LockDataPoint.HISTORY_COUNT -> byteArrayOf(history.size.toByte())
            LockDataPoint.HISTORY_ENTRY -> checkNotNull(history.getOrNull(historyIndex))
                .let { (type, date, name) -> byteArrayOf(type) + date.toDoubleWord() + name.toByteArray() }
            LockDataPoint.CUSTOM_TAG_SIZE -> byteArrayOf((tag.getOrNull(tagIndex)?.size ?: 0).toByte())
            LockDataPoint.CUSTOM_TAG -> checkNotNull(tag.getOrNull(tagIndex))
            MailboxDataPoint.UID -> lockId.toDoubleWord()
            MailboxDataPoint.FIRMWARE_NAME -> "CalriFen lock".toByteArray(Charsets.US_ASCII)
            MailboxDataPoint.FIRMWARE_VERSION -> byteArrayOf(1, 2, 0, 5)
            MailboxDataPoint.CHARGE_RAW_THRESHOLD -> FULL_CHARGE.toUShort().toHalfWord()
            MailboxDataPoint.CHARGE_RAW -> minOf(FULL_CHARGE, charge + FULL_CHARGE / 4).also { charge = it }.toUShort().toHalfWord()
            // A sensor measures on its first read of a link and reads 0 until then.
            MeasurementDataPoint.TEMPERATURE -> measure(dataPoint, 2150).copyOfRange(2, 4)
            MeasurementDataPoint.HUMIDITY -> measure(dataPoint, 4520).copyOfRange(2, 4)
            MeasurementDataPoint.PRESSURE -> measure(dataPoint, 101325)
            MeasurementDataPoint.RESERVED -> measure(dataPoint, 7).copyOfRange(3, 4)
            in MotorControlDataPoint.values() -> checkNotNull(motor[dataPoint])
            else -> error("${dataPoint.name} can't be read")
        }
    }

    private fun measure(dataPoint: DataPoint, value: Int): ByteArray =
        ByteBuffer.allocate(4).putInt(if (lock.sensorsReady.add(dataPoint)) 0 else value).array()

    private fun write(dataPoint: DataPoint, data: ByteArray) = with(lock) {
        operatedDataPoint = dataPoint
        when (dataPoint) {
            LockDataPoint.USER_SELECT -> session = SessionType.values().first { it.value.contentEquals(data) }
            LockDataPoint.DATE -> date = data.doubleWordToLong()
            LockDataPoint.USER_NAME -> userName = data.toString(Charsets.UTF_8)
            LockDataPoint.LOCK_KEY -> {
                check(session == SessionType.SUPERVISOR && data.size == 16)
                pendingKey = data
            }
            LockDataPoint.LOCK_KEY_STORE -> store(data)
            LockDataPoint.ARM -> armed = LockControl.values().first { it.value.contentEquals(data) }
            LockDataPoint.CONTROL -> {
                check(armed?.value?.contentEquals(data) == true)
                control = armed.also { armed = null }
                progress = 0
            }
            LockDataPoint.RESET_LOCK -> {
                check(session == SessionType.SUPERVISOR)
                resetFlag = data[0].toInt()
            }
            LockDataPoint.HISTORY_INDEX -> historyIndex = data[0].toInt() and 0xff
            LockDataPoint.CUSTOM_TAG_INDEX -> tagIndex = data[0].toInt() and 0xff
            LockDataPoint.CUSTOM_TAG -> pendingChunk = data
            in MotorControlDataPoint.values() -> motor[dataPoint] = data
            else -> error("${dataPoint.name} can't be written")
        }
    }

    /** LOCK_KEY_STORE: reset, tag store and config store commands; anything else commits the written key. */
    private fun store(command: ByteArray) = with(lock) {
        check(session == SessionType.SUPERVISOR)
        operateResult = 0
        when {
            // Flag 1 clears the history, 13 resets the whole lock; any other flag is refused.
            command.contentEquals(RESET_COMMAND) -> when (resetFlag) {
                1 -> history.clear()
                13 -> {
                    history.clear()
                    keys.clear()
                    tag.clear()
                    config.clear()
                }
                else -> operateResult = UNKNOWN_FLAG
            }
            command.contentEquals(TAG_STORE_COMMAND) -> storeChunk(tag)
            command.contentEquals(CONFIG_STORE_COMMAND) -> storeChunk(config)
            else -> keys.add(checkNotNull(pendingKey).also { pendingKey = null })
        }
    }

    /** Keeps the written chunk at the selected index and drops the chunks after it. */
    private fun storeChunk(chunks: MutableList<ByteArray>) = with(lock) {
        val chunk = pendingChunk
        if (chunk == null || tagIndex > chunks.size) {
            operateResult = 1
            return
        }
        while (chunks.size > tagIndex) chunks.removeAt(chunks.size - 1)
        chunks.add(chunk)
        pendingChunk = null
    }

    /**
     * Moves the bolt one step and returns the progress: status 0xE1 while unlocking, 0xE2 while
     * locking, 0x10 unlocked, 0x20 locked; unlock with relock locks again after unlocking.
     */
    private fun moveBolt(): Int = with(lock) {
        val moving = control ?: return progress
        progress = minOf(100, progress + 20)
        status = when (moving) {
            LockControl.LOCK -> if (progress < 100) 0xE2 else 0x20
            LockControl.UNLOCK -> if (progress < 100) 0xE1 else 0x10
            LockControl.UNLOCK_RELOCK -> when {
                progress < 40 -> 0xE1
                progress < 60 -> 0x10
                progress < 100 -> 0xE2
                else -> 0x20
            }
        }
        if (progress == 100) {
            history.add(Triple(moving.value[0], date, userName))
            control = null
        }
        progress
    }
}
