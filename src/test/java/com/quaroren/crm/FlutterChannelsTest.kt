/*
 * Exercises the Flutter method channels that MainActivity and the application expose: the back
 * channel, the global channel and the system gesture channel. Calls start on the Dart side through
 * the main engine's messenger, and global follows each one with idle so work posted to the main
 * looper finishes before the reply is read. answerBack installs a Dart handler on the back channel
 * that records each method and answers through a given callback, so a test picks how Flutter
 * replies to a back press. Results are read as value, kind or errorCode for success, not
 * implemented or error.
 */
package com.quaroren.crm

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.pichillilorenzo.flutter_inappwebview_android.FlutterWebView
import com.pichillilorenzo.flutter_inappwebview_android.HeadlessInAppWebView
import com.pichillilorenzo.flutter_inappwebview_android.InAppWebView
import com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemProperties

class FlutterChannelsTest : AppTest() {
    /**
     * The main engine is cached under this same name, so dart(mainChannel) reaches it.
     */
    private val mainChannel = "flutterModuleRn.mainChannel"
    private val backChannel = "com.quaroren.crm/flutter_back"
    private val globalChannel = "flutterModuleRn.globalChannel"

    private fun global(method: String, arguments: Any? = null) = dart(mainChannel).callAndroid(globalChannel, method, arguments).also { idle() }

    private fun answerBack(reply: (io.flutter.plugin.common.MethodChannel.Result) -> Unit): MutableList<Any?> {
        val asked = mutableListOf<Any?>()
        dart(mainChannel).setDartHandler(backChannel) { call, result ->
            asked.add(call.method)
            reply(result)
        }
        return asked
    }

    @Test
    fun backPressAsksFlutterFirstAndIsDebounced() {
        launch()
        val asked = answerBack { it.success(true) }
        // Flutter answers true, meaning it handled the press, so the activity stays open; the
        // second press right after is not sent to Flutter.
        activity.onBackPressed()
        activity.onBackPressed()
        assertEquals(listOf<Any?>("onAndroidBackPressed"), asked)
        assertFalse(activity.isFinishing)
        // After 400 ms of real time a press is handled again, and a false reply lets the activity
        // finish.
        Thread.sleep(400)
        answerBack { it.success(false) }
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backPressFallsBackToTheDefaultOnErrorOrNotImplemented() {
        launch()
        // An error reply falls back to the default back handling, which finishes the activity.
        answerBack { it.error("BOOM", "failed", null) }
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // With the handler removed the back call is not implemented; a new activity is used
        // because the first one is already finishing.
        dart(mainChannel).setDartHandler(backChannel, null)
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        second.onBackPressed()
        assertTrue(second.isFinishing)
    }

    @Test
    fun flutterBackChannelAnswersPageEventsAndStartsFlutterActivity() {
        launch()
        val back = dart(mainChannel)
        // Page open and close notices are acknowledged with true; any other method is not
        // implemented.
        assertEquals(true, back.callAndroid(backChannel, "flutterPageOpened").value)
        assertEquals(true, back.callAndroid(backChannel, "flutterPageClosed").value)
        assertEquals("notImplemented", back.callAndroid(backChannel, "other").kind)
        activity.startFlutterActivity()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FlutterActivity::class.java.name, started.component!!.className)
        // The FlutterActivity is told to use the cached engine by its id.
        assertEquals("quaroren_flutter_engine", started.getStringExtra("cached_engine_id"))
    }

    @Test
    fun configurationChangeKeepsFontScaleAndIsBroadcast() {
        launch()
        // A font scale of 1.5 is applied, yet the activity keeps 1.0, and the broadcast
        // configuration also carries 1.0.
        val changed = Configuration(activity.resources.configuration).apply { fontScale = 1.5f }
        controller.configurationChange(changed)
        assertEquals(1.0f, activity.resources.configuration.fontScale)
        // last picks the newest onConfigurationChanged broadcast in case more than one was sent.
        val broadcast = shadowOf(app).broadcastIntents.last { it.action == "onConfigurationChanged" }
        @Suppress("DEPRECATION")
        assertEquals(1.0f, broadcast.getParcelableExtra<Configuration>("newConfig")!!.fontScale)
    }

    @Test
    fun permissionAndActivityResultsReachFlutter() {
        launch()
        activity.onRequestPermissionsResult(7, arrayOf("android.permission.CAMERA"), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val request = Intent("pick")
        activity.startActivityForResult(request, 42)
        val data = Intent("picked")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data)
        // Each result is forwarded once to the main engine's activity control surface, with its
        // codes and data unchanged.
        val surface = engine(mainChannel).activityControlSurface
        assertEquals(Triple(7, listOf("android.permission.CAMERA"), listOf(PackageManager.PERMISSION_GRANTED)), surface.permissionResults.single())
        assertEquals(Triple(42, Activity.RESULT_OK, data), surface.activityResults.single())
    }

    @Test
    fun globalChannelAnswersDeviceQueries() {
        launch()
        // false until the system property is given a value, then true.
        assertEquals(false, global("CHECK_IS_HAEMONY_OS").value)
        ShadowSystemProperties.override("ro.build.version.harmonyosapi", "12")
        assertEquals(true, global("CHECK_IS_HAEMONY_OS").value)
        assertEquals("Android 已接收全局数据", global("sendDataToAndroid", "hello").value)

        // A planted 1f shows that the status bar value in the reply is computed from pixels
        // divided by density as a Double, not read from SYSTEM_INFO; the navigation bar value is
        // read from it.
        MainApplication.SYSTEM_INFO["SYSTEM_STATUS_BAR_HEIGHT"] = 1f
        val info = global("GET_SYSTEM_INFO").value as Map<*, *>
        assertEquals(MainApplication.getStatusBarHeightPx(activity) / activity.resources.displayMetrics.density.toDouble(), info["SYSTEM_STATUS_BAR_HEIGHT"])
        assertEquals(MainApplication.SYSTEM_INFO["SYSTEM_NAVIGATION_BAR_HEIGHT"], info["SYSTEM_NAVIGATION_BAR_HEIGHT"])

        // With no feature the type is none; face alone gives face, and with fingerprint added as
        // well the answer is finger, so fingerprint wins when both exist.
        assertEquals("none", global("GET_ANDROID_BIOMETRY_TYPE").value)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FACE, true)
        assertEquals("face", global("GET_ANDROID_BIOMETRY_TYPE").value)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        assertEquals("finger", global("GET_ANDROID_BIOMETRY_TYPE").value)
        assertEquals("notImplemented", global("UNKNOWN").kind)
    }

    @Test
    fun globalChannelDrivesTheWindow() {
        launch()
        fun adjust() = activity.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST
        // false selects adjust pan and true adjust resize; a non-boolean argument answers false
        // and leaves the mode as it was.
        assertEquals(true, global("SET_SOFT_INPUT_MODE", false).value)
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, adjust())
        assertEquals(true, global("SET_SOFT_INPUT_MODE", true).value)
        @Suppress("DEPRECATION")
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, adjust())
        assertEquals(false, global("SET_SOFT_INPUT_MODE", "yes").value)
        @Suppress("DEPRECATION")
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, adjust())

        // EXIT_APP answers true and moves the task to the back.
        assertEquals(true, global("EXIT_APP").value)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun nativeAlertRepliesWithTheButtonOrBack() {
        launch()
        // The reply stays pending until a button is pressed; the confirmText argument labels the
        // positive button.
        val confirmed = global("SHOW_NATIVE_ALERT", mapOf("title" to "Title", "message" to "Body", "confirmText" to "Yes"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("confirm", confirmed.value)

        // Without arguments the dialog uses default labels for both buttons, and the negative
        // button answers cancel.
        val cancelled = global("SHOW_NATIVE_ALERT")
        val defaults = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("确认", defaults.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("取消", defaults.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        defaults.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("cancel", cancelled.value)

        val backed = global("SHOW_NATIVE_ALERT")
        // Cancelling the dialog, as the back key does, also answers cancel.
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertEquals("cancel", backed.value)
    }

    @Test
    fun googlePlayUrlOpensOnlyInThePlayStore() {
        launch()
        val url = "https://play.google.com/store/apps/details?id=com.quaroren.crm"
        // A blank URL is refused, and so is a valid one while the Play Store package is not
        // installed.
        assertEquals(false, global("OPEN_GOOGLE_PLAY_URL", " ").value)
        assertEquals(false, global("OPEN_GOOGLE_PLAY_URL", url).value)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        // Once com.android.vending is installed the URL opens in a VIEW intent bound to that
        // package.
        assertEquals(true, global("OPEN_GOOGLE_PLAY_URL", url).value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("com.android.vending", started.`package`)
        assertEquals(url, started.dataString)
    }

    @Test
    fun articleShareWebViewIsLaidOutAtItsSize() {
        launch()
        // No headless web view is registered under the id share yet, so the call fails with this
        // code.
        assertEquals("ARTICLE_WEBVIEW_UNAVAILABLE", global("LAYOUT_ARTICLE_SHARE_WEBVIEW", mapOf("id" to "share")).errorCode)
        val webView = InAppWebView(activity).apply { layoutParams = ViewGroup.LayoutParams(300, 200) }
        val plugin = engine(mainChannel).plugins.get(InAppWebViewFlutterPlugin::class.java) as InAppWebViewFlutterPlugin
        // Registering a 300 by 200 web view under share makes the reply report its pixel size.
        plugin.headlessInAppWebViewManager!!.webViews["share"] = HeadlessInAppWebView("share", FlutterWebView(webView))
        assertEquals(mapOf("widthPx" to 300, "heightPx" to 200), global("LAYOUT_ARTICLE_SHARE_WEBVIEW", mapOf("id" to "share")).value)
    }

    @Test
    fun androidSendsToFlutterUntilTheGlobalChannelIsDestroyed() {
        launch()
        val received = mutableListOf<Any?>()
        // Handlers are set on the main engine and on the chart view's engine, both for the global
        // channel name.
        for (channel in listOf(mainChannel, channelOf("RNFlutterView"))) {
            dart(channel).setDartHandler(globalChannel) { call, result ->
                received.add(call.method to call.arguments)
                result.success(null)
            }
        }
        GlobalChannelManager.sendDataToFlutter("refresh", mapOf("page" to 1))
        // There are at least two deliveries, and each one has the same method and arguments.
        assertTrue(received.size >= 2)
        assertEquals(setOf<Any?>("refresh" to mapOf("page" to 1)), received.toSet())
        received.clear()
        // After destroy, sends reach no engine and the global channel stops answering, so
        // GET_SYSTEM_INFO is not implemented.
        GlobalChannelManager.destroy()
        GlobalChannelManager.sendDataToFlutter("refresh")
        assertTrue(received.isEmpty())
        assertEquals("notImplemented", global("GET_SYSTEM_INFO").kind)
    }

    @Test
    fun systemGestureChannelProtectsARectOnTheFlutterView() {
        launch()
        val gesture = "flutterModuleRn.systemGestureChannel"
        val view = mount("RNMainView", 101)
        create("RNMainView", view)
        val flutterView = view.getChildAt(0) as FlutterView
        val density = activity.resources.displayMetrics.density
        // Edges are in dp, with a fractional top; the exclusion rect is in pixels, with left,
        // right and bottom truncated after multiplying by density and top rounded.
        val rect = mapOf("left" to 10, "top" to 20.5, "right" to 110, "bottom" to 220)
        assertEquals(true, dart(mainChannel).callAndroid(gesture, "setProtectedRect", rect).value)
        assertEquals(listOf(Rect((10 * density).toInt(), Math.round(20.5 * density).toInt(), (110 * density).toInt(), (220 * density).toInt())), flutterView.systemGestureExclusionRects)
        // Rejected cases: a missing edge, an edge given as a string, and right less than left.
        for (bad in listOf(rect - "bottom", rect + ("left" to "10"), rect + ("right" to 5))) {
            assertEquals(false, dart(mainChannel).callAndroid(gesture, "setProtectedRect", bad).value)
        }
        // Clearing empties the view's exclusion rects.
        assertEquals(true, dart(mainChannel).callAndroid(gesture, "clearProtectedRect").value)
        assertTrue(flutterView.systemGestureExclusionRects.isEmpty())
    }
}
