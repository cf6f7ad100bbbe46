package com.quaroren.crm.bridge.base

import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

abstract class BaseReactNativeModule(private val reactContext: ReactApplicationContext, private val channel: BaseChannel?) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Hops to the current activity's UI thread. With no current activity the promise is rejected
     * with ACTIVITY_UNAVAILABLE; with no channel the call is dropped and the promise left untouched.
     */
    fun invokeMethod(method: String, data: Any, promise: Promise?) {
        val activity = reactContext.currentActivity as FragmentActivity?
        if (activity == null) {
            promise?.reject("ACTIVITY_UNAVAILABLE", "Activity is not available")
            return
        }
        activity.runOnUiThread {
            this.channel?.callMethod(method, data, promise)
        }
    }
}
