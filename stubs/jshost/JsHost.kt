package jshost

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import com.belvozo.smack.sdk.fake.smack.FakeSmackClient
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.welnezo.MainActivity
import com.welnezo.MainApplication
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * STAND-IN for the JS side of React Native, whose native half (JS engine, bridge) can't load here.
 *
 * Under Robolectric it starts the app as a phone does (MainApplication, then MainActivity), does
 * what React Native does when JS starts (a ReactApplicationContext, every package of the app's
 * ReactNativeHost asked for its modules, initialize(), onHostResume(activity)), then makes JS
 * calls such as `Calrifen.unlock(true)` and keeps every event JS receives. `nfc.tap()` brings the
 * lock stand-in to the phone, `nfc.lift()` takes it away, `wait(500)` lets 500 ms pass.
 *
 * `main(script)` plays a script file, one call a line, printing each result and event.
 */
class JsHost private constructor(val activity: ActivityController<MainActivity>, private val print: Boolean) {
    /** Every event JS received: name and data, in order. */
    val events = mutableListOf<Pair<String, Any?>>()
    private val application = activity.get().application as MainApplication
    private val packages = application.reactNativeHost.reactInstanceManager.packages
    val context = ReactApplicationContext(application)
    val modules: Map<String, NativeModule>

    init {
        context.initializeWithInstance(catalystInstance())
        modules = packages.filter { it !is TurboReactPackage }
            .flatMap { it.createNativeModules(context) }
            .associateBy { it.name }
        modules.values.forEach { it.initialize() }
        context.onHostResume(activity.get())
    }

    /** Runs one script line; returns what a call's promise resolved, or null. */
    fun run(line: String): Any? {
        val text = line.trim()
        if (text.isEmpty() || text.startsWith("//")) return null
        val (target, name, argumentText) = CALL.matchEntire(text)?.destructured ?: error("Not a call: $text")
        val arguments = ARGUMENT.findAll(argumentText).map { it.value }.toList()
        if (print) println("> $text")
        when ("$target.$name") {
            ".wait" -> pump(arguments.single().toLong())
            "nfc.tap" -> activity.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, FakeSmackClient.tag()))
            "nfc.lift" -> FakeSmackClient.disconnect()
            else -> return call(module(target), name, arguments)
        }
        return null
    }

    /**
     * Lets [millis] pass on the background threads while the main looper runs what they post as
     * it comes, as a phone's main thread does, its clock kept with real time.
     */
    fun pump(millis: Long) {
        val start = System.nanoTime()
        var last = start
        do {
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            Thread.sleep(1)
        } while (now - start < millis * 1_000_000)
    }

    private fun module(name: String): NativeModule = modules[name]
        ?: packages.filterIsInstance<TurboReactPackage>().firstNotNullOfOrNull { it.getModule(name, context) }
        ?: error("No native module $name")

    private fun call(module: NativeModule, name: String, arguments: List<String>): Any? {
        val method = module.javaClass.methods.first { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
        var result: Any? = null
        // Resolve and reject both record their first argument here, whereas React Native rejects
        // the JS promise instead of returning a value.
        val promise = proxy<Promise> { method, args ->
            result = args.firstOrNull()
            if (print) println("< ${method.name} ${args.firstOrNull()}")
            null
        }
        val values = method.parameterTypes.dropLast(1).zip(arguments) { type, text -> literal(type, text) }
        method.invoke(module, *values.toTypedArray(), promise)
        return result
    }

    private fun literal(type: Class<*>, text: String): Any? = when {
        text == "null" -> null
        type == String::class.java -> text.substring(1, text.length - 1).replace("\\'", "'").replace("\\\"", "\"")
        type == Boolean::class.javaPrimitiveType -> text.toBooleanStrict()
        type == Int::class.javaPrimitiveType -> text.toDouble().toInt()
        else -> text.toDouble()
    }

    /** The bridge stand-in: queues that are never used, and an event emitter that reaches JS. */
    private fun catalystInstance(): CatalystInstance {
        // Every queue call is dropped here, whereas React Native's queue thread would run the
        // posted work.
        val thread = proxy<MessageQueueThread> { _, _ -> null }
        val queues = proxy<ReactQueueConfiguration> { _, _ -> thread }
        val emitter = proxy<DeviceEventManagerModule.RCTDeviceEventEmitter> { method, args ->
            if (method.name == "emit") {
                events.add(args[0] as String to args.getOrNull(1))
                if (print) println("event ${args[0]} ${args.getOrNull(1)}")
            }
            null
        }
        return proxy { method, _ ->
            when (method.name) {
                "getReactQueueConfiguration" -> queues
                "getJSModule" -> emitter
                else -> null
            }
        }
    }

    @RunWith(RobolectricTestRunner::class)
    class Play {
        @Test
        fun play() {
            val host = start(print = true)
            File(System.getProperty(SCRIPT_PROPERTY)).readLines().forEach { host.run(it) }
        }
    }

    companion object {
        private const val START_MILLIS = 100L
        private const val SCRIPT_PROPERTY = "jshost.script"
        private val CALL = Regex("""(?:(\w+)\.)?(\w+)\((.*)\)""")
        private val ARGUMENT = Regex(""""(?:[^"\\]|\\.)*"|'(?:[^'\\]|\\.)*'|[^,\s]+""")

        /**
         * Starts the app with [intent] and its JS side, inside a Robolectric test; the phone has
         * NFC.
         */
        fun start(print: Boolean = false, intent: Intent? = null): JsHost {
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create()
            return JsHost(activity, print).also {
                activity.start().resume()
                it.pump(START_MILLIS)
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(SCRIPT_PROPERTY, args.singleOrNull() ?: error("Usage: JsHost SCRIPT"))
            val result = JUnitCore().run(Play::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        private inline fun <reified T> proxy(crossinline answer: (Method, Array<Any?>) -> Any?): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
                when (method.name) {
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.get(0)
                    "toString" -> "${T::class.java.simpleName} stand-in"
                    else -> answer(method, args ?: emptyArray())
                        ?: if (method.returnType == Boolean::class.javaPrimitiveType) false else null
                }
            } as T
    }
}
