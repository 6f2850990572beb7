package com.welnezo

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import com.calrifen.CalrifenModule
import jshost.JsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** App start, theme, share intent and app state events. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun setTheme(theme: String) =
        RuntimeEnvironment.getApplication().getSharedPreferences("com.aptrock_pref", Context.MODE_PRIVATE)
            .edit().putString("theme", theme).commit()

    private fun navigationBarColor(theme: String) = Robolectric.buildActivity(MainActivity::class.java)
        .also { setTheme(theme) }.setup().get().window.navigationBarColor

    @Test
    fun startShowsTheSplashReportsCrashesAndBuildsTheLockSdk() {
        val host = JsHost.start()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.content))
        assertTrue(ShadowLog.getLogsForTag("CrashReport").any { it.msg.contains("YOUR_BUGLY_APP_ID") })
        assertNotNull((host.modules["Calrifen"] as CalrifenModule).lockViewModel)
        host.pump(300)
        assertEquals("onAppStateChange" to "active", host.events.first())
        val idle = host.events.first { it.first == "onLockStatusUpdate" }.second as com.facebook.react.bridge.ReadableMap
        assertEquals(0, idle.getInt("status"))
    }

    @Test
    fun themeComesFromThePreferenceElseFromTheSystem() {
        assertEquals(Color.BLACK, navigationBarColor("dark"))
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(Color.WHITE, navigationBarColor("light"))
        assertEquals(Color.BLACK, navigationBarColor(""))
    }

    @Test
    fun themeFollowsAConfigurationChange() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(Color.WHITE, activity.get().window.navigationBarColor)
        val night = Configuration(activity.get().resources.configuration)
        night.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        RuntimeEnvironment.setQualifiers("+night")
        activity.configurationChange(night)
        assertEquals(Color.BLACK, activity.get().window.navigationBarColor)
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, activity.get().window.decorView.systemUiVisibility)
    }

    @Test
    fun aViewIntentAtStartReachesShareMenu() {
        val host = JsHost.start()
        val view = Intent(Intent.ACTION_VIEW).setType("text/plain")
        Robolectric.buildActivity(MainActivity::class.java, view).create()
        assertTrue(host.events.any { it.first == "NewShareEvent" })
        assertEquals(view, host.activity.get().intent)
    }

    @Test
    fun stopAndStartSendAppStateEvents() {
        val host = JsHost.start()
        host.activity.pause().stop()
        host.activity.start()
        assertEquals(listOf("active", "background", "active"), host.events.filter { it.first == "onAppStateChange" }.map { it.second })
    }
}
