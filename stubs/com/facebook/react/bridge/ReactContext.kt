/*
 * Stand-in for React Native's ReactContext and ReactApplicationContext. It holds the current
 * activity and, standing for the JS side, the registered native modules and view managers and
 * the events sent to JavaScript through RCTEventEmitter.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.RCTEventEmitter

open class ReactContext(base: Context) : ContextWrapper(base) {
    open var currentActivity: Activity? = null

    open fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(JsEvents)

    open fun runOnUiQueueThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }

    fun hasActiveCatalystInstance(): Boolean = true
}

class ReactApplicationContext(context: Context) : ReactContext(context) {
    val nativeModules = mutableListOf<NativeModule>()
    val viewManagers = mutableListOf<ViewManager<*, *>>()

    fun getNativeModule(name: String): NativeModule? = nativeModules.firstOrNull { it.getName() == name }

    fun getViewManager(name: String): ViewManager<*, *>? = viewManagers.firstOrNull { it.getName() == name }
}

/** The JS side's event receiver: keeps every event in the order it arrived. */
object JsEvents : RCTEventEmitter {
    data class Event(val targetTag: Int, val eventName: String, val event: WritableMap?)

    val received = mutableListOf<Event>()

    override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
        received.add(Event(targetTag, eventName, event))
    }
}

/** The JS side's promise: keeps how the native side settled it. */
class JsPromise : Promise {
    var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        settled = true
        this.value = value
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
        settled = true
        this.code = code
        this.message = message
    }
}
