/*
 * Gives the Robolectric tests a shared base: a test calls launch to start MainActivity, then
 * reaches the React context, cached Flutter engines and bridge view managers through the helpers
 * here. Frames stay paused from the start, so each helper that changes state ends with idle, which
 * advances the main looper by 20 ms and lets queued frames and posted work run. mount and create
 * do what React Native does for a bridge view: add it to the window, then send the create command
 * with the view's id. After each test, resetProcessState uses reflection on static fields to undo
 * process-wide state.
 */
package com.quaroren.crm

import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JsEvents
import com.facebook.react.bridge.ReactApplicationContext
import com.quaroren.crm.bridge.SharedManager
import com.quaroren.crm.bridge.base.BaseViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.quaroren.crm.logging.ExternalLogWriter
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.DartMessenger
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Robolectric starts MainApplication anew for each test but keeps the classes' static state, which
 * the app keeps for its process's life. After each test that state is put back as a new process
 * has it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Only launch sets this, so reading activity or anything built on it before launch throws,
     * because the property is lateinit.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * Throws when MainApplication.instance is null; reactContext also needs the host to have a
     * current context, which the tests read only after launch.
     */
    val app: MainApplication get() = MainApplication.instance!!
    val reactContext: ReactApplicationContext get() = app.reactHost.currentReactContext!!

    /** The bridge views sync their viewport every frame, so frames run only as the clock moves. */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * Engines are looked up in FlutterEngineCache under the channel name, so the cache id and the
     * channel are the same string; a missing entry throws.
     */
    fun engine(channel: String): FlutterEngine = FlutterEngineCache.getInstance().get(channel)!!

    fun dart(channel: String): DartMessenger = engine(channel).dartExecutor.binaryMessenger

    /**
     * Looks up the registered bridge module by its view name; an unknown name throws.
     */
    fun channelOf(name: String) = SharedManager.modules[name]!!.getChannelName()

    fun manager(name: String) = reactContext.getViewManager(name) as BaseViewManager

    fun mount(name: String, tag: Int): FrameLayout {
        // Adds the view under the first child of android.R.id.content, so it is attached to the
        // activity window and gets a size once idle runs layout.
        val view = manager(name).createView(tag, ThemedReactContext(reactContext, activity))
        (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).addView(view)
        idle()
        return view
    }

    fun create(name: String, view: FrameLayout) {
        // Passes the view id as the command's only argument; BridgeViewsTest shows that without
        // this argument no fragment is made.
        manager(name).receiveCommand(view, "create", JavaOnlyArray.of(view.id))
        idle()
    }

    @After
    fun resetProcessState() {
        // Each module is replaced by a new instance from its no-argument constructor, so the map
        // keeps its keys and their order but drops any state from the test.
        SharedManager.modules.replaceAll { _, module -> module.javaClass.getDeclaredConstructor().newInstance() }
        setStatic(MainActivity::class.java, "hasShownStartupSplashOverlayInProcess", false)
        setStatic(ExternalLogWriter::class.java, "installed", false)
        ExternalLogWriter.logWritingEnabled = false
        val bridge = Class.forName("com.quaroren.crm.bridge.base.KeyboardHeightBridge")
        (staticField(bridge, "viewportTargets") as MutableMap<*, *>).clear()
        (staticField(bridge, "heightListeners") as MutableSet<*>).clear()
        (staticField(bridge, "decorViewsWithCallback") as MutableSet<*>).clear()
        setStatic(bridge, "attachedActivity", null)
        setStatic(bridge, "lastHeightDp", -1.0)
        GlobalChannelManager.destroy()
        JsEvents.received.clear()
    }

    /**
     * Makes a declared field readable and writable even if it is private; only fields declared on
     * owner itself are found, not inherited ones.
     */
    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    private fun staticField(owner: Class<*>, name: String): Any? = field(owner, name).get(null)

    fun setStatic(owner: Class<*>, name: String, value: Any?) = field(owner, name).set(null, value)
}
