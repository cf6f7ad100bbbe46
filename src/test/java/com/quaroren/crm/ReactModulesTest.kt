/*
 * Calls the app's small React Native modules directly with a JsPromise and checks both the promise
 * and the visible effect on the activity window. call runs the block and then idles the looper, so
 * work a module posts to the main thread has settled before the promise is read. Each test
 * launches MainActivity first because the modules act on the current activity; clearing
 * currentActivity shows which of them reject.
 */
package com.quaroren.crm

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.JsPromise
import com.quaroren.crm.bridge.buildConfig.BuildConfigModule
import com.quaroren.crm.bridge.flutter_cache_cleaner.FlutterCacheCleanerModule
import com.quaroren.crm.bridge.navigation_bar.NavigationBarModule
import com.quaroren.crm.bridge.startup_splash.StartupSplashModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReactModulesTest : AppTest() {
    @Suppress("UNCHECKED_CAST")
    private fun <T> module(name: String): T = reactContext.getNativeModule(name) as T

    private fun call(block: (JsPromise) -> Unit): JsPromise = JsPromise().also { block(it); idle() }

    @Test
    fun startupSplashHideRemovesTheOverlayAndPaintsTheWindow() {
        launch()
        val decor = activity.window.decorView as ViewGroup
        val children = decor.childCount
        // Hiding removes exactly one child from the decor view and sets the window background to
        // the splash color.
        val promise = call { module<StartupSplashModule>("StartupSplash").hide(it) }
        assertEquals(true, promise.value)
        assertEquals(children - 1, decor.childCount)
        val color = ContextCompat.getColor(activity, R.color.splashscreen_background)
        assertEquals(color, (decor.background as ColorDrawable).color)
    }

    @Test
    fun activityModulesRejectWithoutMainActivity() {
        launch()
        reactContext.currentActivity = null
        assertEquals("ACTIVITY_UNAVAILABLE", call { module<StartupSplashModule>("StartupSplash").hide(it) }.code)
        val navigationBar = module<NavigationBarModule>("AppNavigationBar")
        assertEquals("ACTIVITY_UNAVAILABLE", call { navigationBar.setContrastEnforced(true, it) }.code)
        assertEquals("ACTIVITY_UNAVAILABLE", call { navigationBar.setColor("#FFFFFF", it) }.code)
    }

    @Test
    fun navigationBarSetsContrastAndColorAndRejectsBadColors() {
        launch()
        val navigationBar = module<NavigationBarModule>("AppNavigationBar")
        assertEquals(true, call { navigationBar.setContrastEnforced(true, it) }.value)
        assertTrue(activity.window.isNavigationBarContrastEnforced)
        call { navigationBar.setContrastEnforced(false, it) }
        assertEquals(false, activity.window.isNavigationBarContrastEnforced)

        // Six-digit colors get full opacity, eight-digit colors put alpha first, and TRANSPARENT
        // is accepted as a name.
        call { navigationBar.setColor("#112233", it) }
        assertEquals(0xFF112233.toInt(), activity.window.navigationBarColor)
        call { navigationBar.setColor("#80112233", it) }
        assertEquals(0x80112233.toInt(), activity.window.navigationBarColor)
        call { navigationBar.setColor("TRANSPARENT", it) }
        assertEquals(Color.TRANSPARENT, activity.window.navigationBarColor)
        // Resets to a known color so the failed call below can be shown to leave it unchanged.
        call { navigationBar.setColor("#112233", it) }
        // A two-digit code is rejected with INVALID_COLOR.
        val rejected = call { navigationBar.setColor("#12", it) }
        assertEquals("INVALID_COLOR", rejected.code)
        assertEquals(0xFF112233.toInt(), activity.window.navigationBarColor)
    }

    @Test
    fun buildConfigGivesTheDistributionChannel() {
        launch()
        // The channel comes back as the string 3.
        assertEquals("3", call { module<BuildConfigModule>("BuildConfig").getPackageDistributionChannel(it) }.value)
    }

    @Test
    fun flutterCacheCleanerRemovesTheMainEngineOnceAndGivesTheCrashLogPath() {
        launch()
        val cleaner = module<FlutterCacheCleanerModule>("FlutterCacheCleaner")
        // The first clear removes one engine and reports 1; nothing is left the second time, so it
        // reports 0.
        assertEquals(1, call { cleaner.clearFlutterEngineCache(it) }.value)
        assertEquals(0, call { cleaner.clearFlutterEngineCache(it) }.value)
        val path = call { cleaner.getCrashLogPath(it) }.value as String
        // The path ends with the same relative location that ExternalLogWriterTest checks.
        assertTrue(path.endsWith("crash_logs/native_crash.log"))
    }
}
