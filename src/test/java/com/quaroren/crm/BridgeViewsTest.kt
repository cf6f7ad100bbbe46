package com.quaroren.crm

import android.graphics.Insets
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.widget.FrameLayout
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JsEvents
import com.facebook.react.bridge.JsPromise
import com.facebook.react.bridge.ReadableMap
import com.quaroren.crm.bridge.SharedManager
import com.quaroren.crm.bridge.chart.ChartReactNativeModule
import com.quaroren.crm.bridge.main.MainReactNativeModule
import com.quaroren.crm.bridge.myChoies.MyChoiesReactNativeModule
import com.quaroren.crm.bridge.test.TestReactNativeModule
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Drives the seven React Native bridge views end to end against their cached Flutter engines.
 * propsSentTo installs a Dart-side handler on a view's channel that records each prop call's
 * arguments and answers every call with success, so a test can read exactly what the native side
 * sent. The tests mount and create views, call module methods that wait for Dart replies, send
 * Dart calls that become JS events, and feed IME inset animations to check the keyboard height
 * that reaches Flutter.
 */
class BridgeViewsTest : AppTest() {
    /**
     * Expected registration order of SharedManager.modules; the first test compares it key by key.
     */
    private val names = listOf(
        "RNMainView", "RNFlutterView", "RNMyView", "RNMyChoiesView", "RNTestView",
        "RNEconomicCalendarView", "RNPositionOrderListView",
    )

    private fun propsSentTo(name: String): MutableList<Any?> {
        val props = mutableListOf<Any?>()
        // Answers success for every method so no caller waiting for a reply is left pending; only
        // prop calls are recorded.
        dart(channelOf(name)).setDartHandler(channelOf(name)) { call, result ->
            if (call.method == "prop") props.add(call.arguments)
            result.success(null)
        }
        return props
    }

    @Test
    fun allSevenViewsAreRegisteredEachWithItsOwnEngine() {
        launch()
        // Comparing lists checks the order as well as the set of names.
        assertEquals(names, SharedManager.modules.keys.toList())
        for (name in names) {
            assertNotNull(reactContext.getNativeModule(name))
            assertNotNull(reactContext.getViewManager(name))
        }
        // Seven distinct engines in a set show that no two views share one.
        assertEquals(7, names.map { engine(channelOf(it)) }.toSet().size)
    }

    @Test
    fun aViewHostsItsEngineAndJoinsPropsMethodsEventsAndViewport() {
        launch()
        val channel = channelOf("RNMainView")
        val props = propsSentTo("RNMainView")
        val view = mount("RNMainView", 101)
        // The prop is sent even before create, while no fragment exists, as a one-entry map keyed
        // by the prop name.
        manager("RNMainView").updateProperty(view, "token", "abc")
        assertEquals(listOf(mapOf("token" to "abc")), props)

        create("RNMainView", view)
        // The fragment is tagged with the React tag as a string, which is how the test finds it.
        val flutterView = activity.supportFragmentManager.findFragmentByTag("101")!!.view as FlutterView
        assertSame(view, flutterView.parent)
        assertSame(engine(channel), flutterView.attachedFlutterEngine)
        assertEquals(RenderMode.texture, flutterView.renderMode)
        val metrics = engine(channel).renderer.viewportMetrics!!
        // The viewport matches the host view's laid-out pixel size, uses the display density as
        // the pixel ratio and the status bar height as the top view padding.
        assertEquals(listOf(view.width, view.height), listOf(metrics.width, metrics.height))
        assertTrue(metrics.width > 0)
        assertEquals(activity.resources.displayMetrics.density, metrics.devicePixelRatio)
        assertEquals(MainApplication.getStatusBarHeightPx(activity), metrics.viewPaddingTop)

        dart(channel).setDartHandler(channel) { call, result -> result.success(mapOf("ran" to call.arguments)) }
        val promise = JsPromise()
        (reactContext.getNativeModule("RNMainView") as MainReactNativeModule).runCommand("refresh", promise)
        idle()
        assertEquals(mapOf("ran" to "refresh"), (promise.value as ReadableMap).toHashMap())

        // A Dart call on the view's channel is answered true and sent again as a JS event for
        // React tag 101, with the call arguments as the event body.
        assertEquals(true, dart(channel).callAndroid(channel, "onNavigate", mapOf("page" to "home")).value)
        idle()
        val event = JsEvents.received.single()
        assertEquals(101, event.targetTag)
        assertEquals("onNavigate", event.eventName)
        assertEquals(mapOf("page" to "home"), event.event!!.toHashMap())

        // Dropping the view instance also removes its fragment.
        manager("RNMainView").onDropViewInstance(view)
        assertNull(activity.supportFragmentManager.findFragmentByTag("101"))
    }

    @Test
    fun settersFollowTheirOwnNullRules() {
        launch()
        val sent = names.associateWith { propsSentTo(it) }
        fun set(name: String, prop: String, value: Any?) = manager(name).updateProperty(FrameLayout(activity), prop, value)
        set("RNMainView", "token", null)
        set("RNMainView", "deviceSecret", null)
        set("RNMainView", "chatUnreadNum", null)
        set("RNMyView", "token", null)
        set("RNMyView", "brandName", null)
        set("RNFlutterView", "data", null)
        set("RNFlutterView", "period", null)
        set("RNMyChoiesView", "headerAccountInfo", null)
        set("RNEconomicCalendarView", "data", null)
        set("RNPositionOrderListView", "selectTimezone", null)
        set("RNPositionOrderListView", "sortParams", null)
        set("RNTestView", "data", null)
        // Each setter handles null its own way. For RNMainView, token and chatUnreadNum forward
        // null while deviceSecret turns it into an empty string. RNMyView's brandName and
        // RNFlutterView's data send nothing, since only one entry each is recorded, and period
        // becomes 0.
        assertEquals(listOf(mapOf("token" to null), mapOf("deviceSecret" to ""), mapOf("chatUnreadNum" to null)), sent["RNMainView"])
        assertEquals(listOf(mapOf("token" to "")), sent["RNMyView"])
        assertEquals(listOf(mapOf("period" to 0)), sent["RNFlutterView"])
        // These setters drop null entirely, so no prop call reaches Flutter.
        assertEquals(listOf<Any?>(), sent["RNMyChoiesView"])
        assertEquals(listOf<Any?>(), sent["RNEconomicCalendarView"])
        // selectTimezone is dropped on null, while sortParams is forwarded as null.
        assertEquals(listOf(mapOf("sortParams" to null)), sent["RNPositionOrderListView"])
        assertEquals(listOf(mapOf("data" to null)), sent["RNTestView"])
    }

    @Test
    fun methodPromisesSettleByFlutterReply() {
        launch()
        val chart = channelOf("RNFlutterView")
        val calls = mutableListOf<String>()
        dart(chart).setDartHandler(chart) { call, result ->
            calls.add("${call.method}:${call.arguments}")
            // Rejects only runCommand, so updateDataItem succeeds and runCommand's error code and
            // message become the promise's rejection.
            if (call.method == "runCommand") result.error("BAD_COMMAND", "unknown command", null) else result.success("done")
        }
        val chartModule = reactContext.getNativeModule("RNFlutterView") as ChartReactNativeModule
        // updateDataItem takes no promise; the calls list shows it still reaches Flutter, and
        // before runCommand.
        chartModule.updateDataItem("bar")
        val rejected = JsPromise()
        chartModule.runCommand("zoom", rejected)
        assertEquals(listOf("updateDataItem:bar", "runCommand:zoom"), calls)
        assertEquals("BAD_COMMAND", rejected.code)
        assertEquals("unknown command", rejected.message)

        val testChannel = channelOf("RNTestView")
        dart(testChannel).setDartHandler(testChannel) { _, result -> result.error("E_QUOTA", "quota exceeded", mapOf("retryAfter" to 30)) }
        val detailed = JsPromise()
        (reactContext.getNativeModule("RNTestView") as TestReactNativeModule).setDataWithCallback("{\"q\":\"bulk\"}", detailed)
        assertEquals(listOf("E_QUOTA", "quota exceeded"), listOf(detailed.code, detailed.message))

        val unanswered = JsPromise()
        (reactContext.getNativeModule("RNMyChoiesView") as MyChoiesReactNativeModule).runCommand("sort", unanswered)
        assertEquals("NOT_IMPLEMENTED", unanswered.code)

        // Clearing the activity makes the same call reject with ACTIVITY_UNAVAILABLE instead of
        // getting the BAD_COMMAND reply.
        reactContext.currentActivity = null
        val noActivity = JsPromise()
        chartModule.runCommand("zoom", noActivity)
        assertEquals("ACTIVITY_UNAVAILABLE", noActivity.code)
    }

    @Test
    fun noFragmentWithoutCommandArgumentsOrWithoutACachedEngine() {
        launch()
        val view = mount("RNMainView", 101)
        // Both a null argument array and an empty one are ignored by create.
        manager("RNMainView").receiveCommand(view, "create", null)
        manager("RNMainView").receiveCommand(view, "create", JavaOnlyArray.of())
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("101"))

        // With the chart's engine removed from the cache, create adds neither a fragment nor a
        // child view.
        FlutterEngineCache.getInstance().remove(channelOf("RNFlutterView"))
        val chart = mount("RNFlutterView", 102)
        create("RNFlutterView", chart)
        assertNull(activity.supportFragmentManager.findFragmentByTag("102"))
        assertEquals(0, chart.childCount)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun keyboardHeightReachesFlutterFromTheImeAnimationWithoutSmallRepeats() {
        launch()
        val channel = channelOf("RNMainView")
        val view = mount("RNMainView", 101)
        // Before create, startKeyboardListener answers false; after create it answers true.
        assertEquals(false, dart(channel).callAndroid(channel, "startKeyboardListener").value)
        create("RNMainView", view)
        assertEquals(true, dart(channel).callAndroid(channel, "startKeyboardListener").value)
        val props = propsSentTo("RNMainView")
        val decor = activity.window.decorView
        val animation = WindowInsetsAnimation(WindowInsets.Type.ime(), null, 200)
        // The animation starts with bounds up to 1000 px, then progress frames follow with their
        // IME bottom insets.
        decor.dispatchWindowInsetsAnimationStart(animation, WindowInsetsAnimation.Bounds(Insets.NONE, Insets.of(0, 0, 0, 1000)))
        // 826 px gives 275.33 dp, which the expected list shows is not sent as a new height, and
        // the second 900 repeats the frame before it.
        for (bottom in listOf(825, 826, 900, 900)) {
            val insets = WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, bottom)).build()
            decor.dispatchWindowInsetsAnimationProgress(insets, listOf(animation))
        }
        idle()
        // The viewport and the bridge listener each publish a change once; unchanged frames send nothing.
        assertEquals(listOf(275.0, 275.0, 300.0, 300.0).map { mapOf("keyboardHeight" to it) }, props)
        assertEquals(true, dart(channel).callAndroid(channel, "stopKeyboardListener").value)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun keyboardFramesReachEachActivityAndNoChannelWhoseViewIsGone() {
        // Three activities are launched in turn; the first is destroyed and its RNMainView
        // dropped, while the last two stay alive.
        launch()
        val main = mount("RNMainView", 101)
        create("RNMainView", main)
        controller.pause().stop().destroy()
        manager("RNMainView").onDropViewInstance(main)
        launch()
        create("RNMyView", mount("RNMyView", 102))
        launch()
        create("RNTestView", mount("RNTestView", 103))
        val gone = propsSentTo("RNMainView")
        val shown = propsSentTo("RNTestView")
        val animation = WindowInsetsAnimation(WindowInsets.Type.ime(), null, 200)
        val insets = WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 900)).build()
        // A single IME frame is dispatched on the last activity's decor view.
        activity.window.decorView.dispatchWindowInsetsAnimationProgress(insets, listOf(animation))
        idle()
        // 300.0 arrives twice on RNTestView's channel, while the dropped RNMainView channel
        // receives nothing.
        assertEquals(listOf(300.0, 300.0).map { mapOf("keyboardHeight" to it) }, shown)
        assertEquals(listOf<Any?>(), gone)
    }
}
