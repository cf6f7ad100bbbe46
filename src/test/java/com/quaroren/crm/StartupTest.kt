/*
 * Robolectric checks of what app start leaves behind: each SharedManager module gets a cached
 * Flutter engine running its entrance and answering calls, MainActivity shows its splash once and
 * pins font scale to 1.0, and insets move content and toolbars. FlutterEngineCache is one shared
 * instance, so the last test empties the main slot before launch() to make MainActivity build its
 * own engine.
 */
package com.quaroren.crm

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.quaroren.crm.bridge.SharedManager
import com.swmansion.rnscreens.CustomToolbar
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class StartupTest : AppTest() {
    @Test
    fun appStartWarmsOneEngineForEachModuleWithItsHandlers() {
        launch()
        // An empty module map would let the loop below pass without checking anything.
        assertTrue(SharedManager.modules.isNotEmpty())
        for ((_, module) in SharedManager.modules) {
            val engine = engine(module.getChannelName())
            assertEquals(module.getEntrance(), engine.dartExecutor.entrypoint!!.dartEntrypointFunctionName)
            // onToast goes to the module's own channel and GET_SYSTEM_INFO to the shared global
            // channel, and every engine must answer both with success.
            assertEquals("success", dart(module.getChannelName()).callAndroid(module.getChannelName(), "onToast").kind)
            assertEquals("success", dart(module.getChannelName()).callAndroid("flutterModuleRn.globalChannel", "GET_SYSTEM_INFO").kind)
        }
        // The bar heights must be stored as Float; a Double or Int fails here.
        assertTrue(MainApplication.SYSTEM_INFO["SYSTEM_STATUS_BAR_HEIGHT"] is Float)
        assertTrue(MainApplication.SYSTEM_INFO["SYSTEM_NAVIGATION_BAR_HEIGHT"] is Float)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun mainActivityCoversWindowWithSplashOnceAndTakesTheMainEngine() {
        // The font scale is raised before launch, so the check below shows that MainActivity
        // resets it to 1.0 and does not inherit the system value.
        RuntimeEnvironment.setFontScale(1.3f)
        launch()
        assertTrue(showsSplash(activity))
        assertEquals(1.0f, activity.resources.configuration.fontScale)
        val main = engine("flutterModuleRn.mainChannel")
        // The main engine is cached under two ids, and both must give the same instance.
        assertSame(main, FlutterEngineCache.getInstance().get("quaroren_flutter_engine"))
        assertEquals("success", main.dartExecutor.binaryMessenger.callAndroid("com.quaroren.crm/flutter_back", "flutterPageOpened").kind)
        assertEquals("success", main.dartExecutor.binaryMessenger.callAndroid("flutterModuleRn.systemGestureChannel", "clearProtectedRect").kind)

        // A second MainActivity must not show the splash, so the splash appears once and not once
        // per activity.
        assertFalse(showsSplash(Robolectric.buildActivity(MainActivity::class.java).setup().get()))
    }

    /**
     * Only the decor view's topmost child counts: a FrameLayout whose first child is an ImageView
     * with a drawable; any other shape gives false.
     */
    private fun showsSplash(activity: MainActivity): Boolean {
        val decor = activity.window.decorView as ViewGroup
        return ((decor.getChildAt(decor.childCount - 1) as? FrameLayout)?.getChildAt(0) as? ImageView)?.drawable != null
    }

    @Test
    fun contentIsLaidUnderTheNavigationBarAndToolbarsBelowTheStatusBar() {
        launch()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Navigation bar insets of 48 on the left and 30 on the right must turn into margins of
        // -48 and -30, which stretch the content under the bar.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(48, 0, 30, 0)).build()
        ViewCompat.dispatchApplyWindowInsets(content, insets)
        val params = content.getChildAt(0).layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(-48, params.leftMargin)
        assertEquals(-30, params.rightMargin)

        val toolbar = CustomToolbar(activity)
        (content.getChildAt(0) as ViewGroup).addView(toolbar)
        // The layout pass is dispatched by hand so that the toolbar added after launch gets its
        // padding.
        activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(MainApplication.getStatusBarHeightPx(activity), toolbar.paddingTop)
        // A status bar height of 0 would make the equality above pass without proving anything.
        assertTrue(toolbar.paddingTop > 0)
    }

    @Test
    fun mainActivityFallsBackToItsOwnEngineWhenNoneIsCached() {
        // With no cached main engine, launch() must make MainActivity run mainEntryPoint on a new
        // engine and cache it under both ids.
        FlutterEngineCache.getInstance().remove("flutterModuleRn.mainChannel")
        launch()
        val engine = FlutterEngineCache.getInstance().get("flutterModuleRn.mainChannel")
        assertNotNull(engine)
        assertEquals("mainEntryPoint", engine!!.dartExecutor.entrypoint!!.dartEntrypointFunctionName)
        assertSame(engine, FlutterEngineCache.getInstance().get("quaroren_flutter_engine"))
    }
}
