package com.calrifen

import android.nfc.NfcAdapter
import com.belvozo.smack.sdk.application.lock.key.KeyGenerator
import com.belvozo.smack.sdk.fake.smack.FakeSmackClient
import com.calrifen.model.Action
import com.calrifen.model.LockStatus
import com.calrifen.util.LockKeyExtensions.toHexString
import com.facebook.react.bridge.ReadableMap
import jshost.JsHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each JS call on "Calrifen", made as JsHost makes it, against the lock stand-in. */
@RunWith(RobolectricTestRunner::class)
class CalrifenModuleTest {
    private lateinit var host: JsHost
    /**
     * Index just past the last event an await returned. Earlier events are never matched again, so
     * each await only sees newer events.
     */
    private var seen = 0

    @Before
    fun start() {
        FakeSmackClient.reset(LOCK_ID)
        host = JsHost.start()
    }

    @After
    fun stop() {
        host.activity.destroy()
    }

    private fun lockEvents() = host.events.filter { it.first == "onLockStatusUpdate" }.map { it.second as ReadableMap }

    /** Waits for the next lock event that [match]es and returns it. */
    private fun await(what: String, match: (ReadableMap) -> Boolean): ReadableMap {
        // Polls against a wall-clock deadline, letting the host run for 20 ms between looks.
        val end = System.currentTimeMillis() + TIMEOUT_MILLIS
        while (System.currentTimeMillis() < end) {
            val events = lockEvents()
            val index = (seen until events.size).firstOrNull { match(events[it]) }
            if (index != null) {
                seen = index + 1
                return events[index]
            }
            host.pump(20)
        }
        // fail() returns Unit in Kotlin's view, so the throw gives the function an end without a
        // value.
        fail("No event: $what; got ${lockEvents().drop(seen)}")
        throw AssertionError()
    }

    /**
     * Only the success or error event of this action counts. Progress and connection events in
     * between are skipped.
     */
    private fun awaitEnd(action: Action) = await("end of $action") {
        it.getInt("action") == action.value &&
            (it.getInt("status") == LockStatus.STATUS_SUCCESS.value || it.getInt("status") == LockStatus.STATUS_ERROR.value)
    }

    /** The result of [action]'s success event. */
    private fun awaitSuccess(action: Action): ReadableMap? {
        val event = awaitEnd(action)
        // The message carries the result map, so a failing job shows what the lock answered.
        assertEquals("$action ended with ${event.getMap("result")}", LockStatus.STATUS_SUCCESS.value, event.getInt("status"))
        return event.getMap("result")
    }

    private fun awaitConnected(connected: Int) = await("connected $connected") {
        // connected is 1 after a tap and 0 after a lift or a disconnect.
        it.getInt("status") == LockStatus.STATUS_CONNECTED.value && it.getMap("result")?.getInt("connected") == connected
    }

    private fun tap() {
        host.run("nfc.tap()")
        awaitConnected(1)
    }

    /**
     * The expected hex key is derived from LOCK_ID and the password, the same way the module
     * derives it.
     */
    private fun key(password: String) = KeyGenerator.generateKey(LOCK_ID, password).toHexString()

    /** A lock given a supervisor key and a password, tapped again. */
    private fun setUpLock() {
        tap()
        // Arguments are user, password, the old supervisor password (empty on a new lock) and the
        // new one.
        host.run("""Calrifen.saveSupervisorKey("alice", "secret", "", "super")""")
        awaitSuccess(Action.SAVE_SUPERVISOR_KEY)
        // The lock disconnects after the save, so the next job needs a new tap.
        awaitConnected(0)
        tap()
    }

    private fun login() {
        host.run("""Calrifen.login("alice", "secret")""")
        awaitSuccess(Action.LOGIN)
    }

    /**
     * Numbers cross the bridge as Double, hence the cast before toInt.
     */
    private fun statusList(action: Action) = awaitSuccess(action)!!.getArray("status_list")!!.toArrayList().map { (it as Double).toInt() }

    @Test
    fun tapFindsANewLockThatAsksForAuthAndLiftingItDisconnects() {
        // Foreground NFC dispatch goes to the activity while it is resumed, and is taken off on
        // pause.
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(host.activity.get()))
        assertEquals(host.activity.get(), nfc.enabledActivity)
        host.run("nfc.tap()")
        val found = awaitConnected(1)
        assertEquals(LOCK_ID.toString(), found.getString("lock_id"))
        assertEquals(2, found.getInt("lock_type"))
        assertEquals("282583195844867", found.getString("firmware_sn"))
        assertEquals(1, found.getInt("is_def_supervisor"))
        // A lock with no key for this user asks for auth and is marked new.
        val unknown = await("auth needed") { it.hasKey("need_auth") && it.getInt("need_auth") == 1 }
        assertEquals(1, unknown.getInt("is_new"))
        host.run("nfc.lift()")
        awaitConnected(0)
        host.activity.pause()
        assertEquals(host.activity.get(), nfc.disabledActivity)
    }

    @Test
    fun saveSupervisorKeyOnANewLockSetsTheSupervisorKeyAndTheLockKey() {
        tap()
        host.run("""Calrifen.saveSupervisorKey("alice", "secret", "", "super")""")
        assertEquals(key("secret"), awaitSuccess(Action.SAVE_SUPERVISOR_KEY)!!.getString("lock_key"))
        awaitConnected(0)
        tap()
        // seen - 1 is the connected event consumed by tap(). After the save, the supervisor key is
        // no longer the default one.
        assertEquals(0, lockEvents()[seen - 1].getInt("is_def_supervisor"))
    }

    @Test
    fun loginAnswersTheLockKey() {
        setUpLock()
        host.run("""Calrifen.login("alice", "secret")""")
        assertEquals(key("secret"), awaitSuccess(Action.LOGIN)!!.getString("lock_key"))
    }

    @Test
    fun aWrongPasswordAsksForAuth() {
        setUpLock()
        host.run("""Calrifen.login("alice", "wrong")""")
        val event = awaitEnd(Action.LOGIN)
        assertEquals(LockStatus.STATUS_ERROR.value, event.getInt("status"))
        // A wrong password ends LOGIN with code 401 and "wrong_key", and asks for auth again.
        assertEquals(401, event.getMap("result")!!.getInt("code"))
        assertEquals("wrong_key", event.getMap("result")!!.getString("msg"))
        assertEquals(1, event.getInt("need_auth"))
    }

    @Test
    fun setLockKeyLetsUnlockRunWithoutLogin() {
        setUpLock()
        // The key is passed as hex, so unlock runs without a login.
        host.run("""Calrifen.setLockKey("alice", "${key("secret")}")""")
        host.run("Calrifen.unlock(false)")
        assertEquals(listOf(0xE1, 0x10), statusList(Action.UNLOCK))
    }

    @Test
    fun unlockWithRelockUnlocksThenLocks() {
        setUpLock()
        login()
        host.run("Calrifen.unlock(true)")
        assertEquals(listOf(0xE1, 0x10, 0xE2, 0x20), statusList(Action.UNLOCK_RELOCK))
    }

    @Test
    fun lockLocks() {
        setUpLock()
        login()
        host.run("Calrifen.lock()")
        assertEquals(listOf(0xE2, 0x20), statusList(Action.LOCK))
    }

    @Test
    fun getHistoryListsWhatWasDone() {
        setUpLock()
        login()
        // A second reader of the view state shares its one pipeline, so the unlock runs once.
        val reader = CoroutineScope(Dispatchers.Default).launch {
            (host.modules["Calrifen"] as CalrifenModule).lockViewModel!!.viewState.collect {}
        }
        host.run("Calrifen.unlock(false)")
        awaitSuccess(Action.UNLOCK)
        host.run("Calrifen.getHistory()")
        val history = awaitSuccess(Action.HISTORY)!!
        reader.cancel()
        // One unlock gives exactly one history entry, keyed "0".
        assertEquals(1, history.toHashMap().size)
        assertEquals("1", history.getMap("0")!!.getString("type"))
        assertEquals("alice", history.getMap("0")!!.getString("name"))
    }

    @Test
    fun saveLockKeyGivesAUserANewKey() {
        setUpLock()
        host.run("""Calrifen.saveLockKey("bob", "other", "super")""")
        assertEquals(key("other"), awaitSuccess(Action.SAVE_LOCK_KEY)!!.getString("lock_key"))
    }

    @Test
    fun saveTagThenGetTagReadsItBack() {
        setUpLock()
        host.run("""Calrifen.saveTag("alice", "1Front door", "super")""")
        // A short tag fits in one chunk.
        assertEquals(1, awaitSuccess(Action.SAVE_TAG)!!.getInt("wrote_chunks"))
        awaitConnected(0)
        tap()
        host.run("""Calrifen.getTag("alice", "super")""")
        assertEquals("1Front door", awaitSuccess(Action.READ_TAG)!!.getString("tag"))
        // 1 + 10 × 30 = 301 characters, longer than one 128-byte chunk. Saving and reading it back
        // must split and rejoin it.
        val long = "0" + "Back door ".repeat(30)
        awaitConnected(0)
        tap()
        host.run("""Calrifen.saveTag("alice", "$long", "super")""")
        awaitSuccess(Action.SAVE_TAG)
        awaitConnected(0)
        tap()
        host.run("""Calrifen.getTag("alice", "super")""")
        assertEquals(long, awaitSuccess(Action.READ_TAG)!!.getString("tag"))
    }

    @Test
    fun saveConfigWritesItInChunks() {
        setUpLock()
        // 4 × 60 = 240 characters, written in two chunks.
        host.run("""Calrifen.saveConfig("alice", "${"QUJD".repeat(60)}", "super")""")
        assertEquals(2, awaitSuccess(Action.SAVE_CONFIG)!!.getInt("wrote_chunks"))
    }

    @Test
    fun clearHistoryEmptiesTheHistory() {
        setUpLock()
        login()
        host.run("Calrifen.lock()")
        awaitSuccess(Action.LOCK)
        host.run("""Calrifen.clearHistory("super")""")
        awaitSuccess(Action.CLEAR_HISTORY)
        awaitConnected(0)
        tap()
        login()
        host.run("Calrifen.getHistory()")
        // After clearing, a new tap and login find no history entries.
        assertEquals(0, awaitSuccess(Action.HISTORY)!!.toHashMap().size)
    }

    @Test
    fun resetLockMakesTheLockNewAgain() {
        setUpLock()
        host.run("""Calrifen.resetLock("super")""")
        awaitSuccess(Action.RESET_LOCK)
        awaitConnected(0)
        tap()
        // After a reset, the next tap reports the lock as new and asking for auth.
        assertEquals(1, await("auth needed") { it.hasKey("is_new") && it.getInt("is_new") == 1 }.getInt("need_auth"))
    }

    @Test
    fun disconnectWithAMessageReportsIt() {
        setUpLock()
        // An empty message only disconnects. A non-empty one is also reported as an error with
        // code -1.
        host.run("""Calrifen.disconnect("")""")
        awaitConnected(0)
        host.run("""Calrifen.disconnect("bye")""")
        val event = await("error") { it.getInt("status") == LockStatus.STATUS_ERROR.value }
        assertEquals(-1, event.getMap("result")!!.getInt("code"))
        assertEquals("bye", event.getMap("result")!!.getString("msg"))
    }

    companion object {
        const val LOCK_ID = 0x5A17_C0DEL
        const val TIMEOUT_MILLIS = 8000L
    }
}
