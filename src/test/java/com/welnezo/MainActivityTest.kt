package com.welnezo

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import com.calrifen.CalrifenModule
import jshost.JsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** App start, theme, share intent and app state events. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * commit() stores the value before returning, so an activity built right after it already sees
     * the choice.
     */
    private fun setTheme(theme: String) =
        RuntimeEnvironment.getApplication().getSharedPreferences("com.aptrock_pref", Context.MODE_PRIVATE)
            .edit().putString("theme", theme).commit()

    @Test
    fun startShowsTheSplashReportsCrashesAndBuildsTheLockSdk() {
        val host = JsHost.start().also { started += it.activity }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.content))
        // The crash-report stub logs the app id it is given, so this line shows the report was
        // started during app start.
        assertTrue(ShadowLog.getLogsForTag("CrashReport").any { it.msg.contains("YOUR_BUGLY_APP_ID") })
        assertNotNull((host.modules["Calrifen"] as CalrifenModule).lockViewModel)
        // Events are checked after 300 ms more of main looper time, beyond the 100 ms that start
        // already waits.
        host.pump(300)
        assertEquals("onAppStateChange" to "active", host.events.first())
        val idle = host.events.first { it.first == "onLockStatusUpdate" }.second as com.facebook.react.bridge.ReadableMap
        assertEquals(0, idle.getInt("status"))
    }

    /** Every activity a test starts; an activity left alive would answer the next test's night mode. */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun stop() {
        started.forEach { it.destroy() }
        // The default night mode is process-wide, so it is put back after the activities are
        // destroyed.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun themeComesFromThePreferenceElseFromTheSystem() {
        // Each choice forces its night mode over the one before it; no choice follows the system.
        val yes = AppCompatDelegate.MODE_NIGHT_YES
        val no = AppCompatDelegate.MODE_NIGHT_NO
        for ((system, theme, mode) in listOf(
            Triple("+notnight", "dark", yes), Triple("+notnight", "light", no), Triple("+night", "light", no),
            Triple("+night", "dark", yes), Triple("+night", "", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
        )) {
            // Set before the activity is built, so the activity starts under this system night
            // mode.
            RuntimeEnvironment.setQualifiers(system)
            // The theme is stored after building and before setup, because setup is where the
            // activity is created.
            val activity = Robolectric.buildActivity(MainActivity::class.java).also { setTheme(theme) }.setup().also { started += it }.get()
            assertEquals("$system $theme", mode, AppCompatDelegate.getDefaultNightMode())
            // Only a forced light theme gives a white bar; following the system under +night gives
            // black.
            assertEquals("$system $theme", if (mode == no) Color.WHITE else Color.BLACK, activity.window.navigationBarColor)
        }
    }

    @Test
    fun themeFollowsAConfigurationChange() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }
        assertEquals(Color.WHITE, activity.get().window.navigationBarColor)
        val night = Configuration(activity.get().resources.configuration)
        night.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        // The qualifiers change with the configuration, so resources loaded after the change match
        // the new night mode.
        RuntimeEnvironment.setQualifiers("+night")
        activity.configurationChange(night)
        assertEquals(Color.BLACK, activity.get().window.navigationBarColor)
        assertEquals(0, activity.get().window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
        night.uiMode = Configuration.UI_MODE_NIGHT_NO or Configuration.UI_MODE_TYPE_NORMAL
        RuntimeEnvironment.setQualifiers("+notnight")
        activity.configurationChange(night)
        assertEquals(Color.WHITE, activity.get().window.navigationBarColor)
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, activity.get().window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
    }

    @Test
    fun aViewIntentAtStartReachesShareMenu() {
        val host = JsHost.start().also { started += it.activity }
        val view = Intent(Intent.ACTION_VIEW).setType("text/plain")
        // This activity is only created; the event and the intent are expected on the activity
        // that is already running.
        started += Robolectric.buildActivity(MainActivity::class.java, view).create()
        assertTrue(host.events.any { it.first == "NewShareEvent" })
        assertEquals(view, host.activity.get().intent)
    }

    @Test
    fun stopAndStartSendAppStateEvents() {
        val host = JsHost.start().also { started += it.activity }
        host.activity.pause().stop()
        host.activity.start()
        // The first active comes from start itself; stop adds background and the second start adds
        // active.
        assertEquals(listOf("active", "background", "active"), host.events.filter { it.first == "onAppStateChange" }.map { it.second })
    }
}
