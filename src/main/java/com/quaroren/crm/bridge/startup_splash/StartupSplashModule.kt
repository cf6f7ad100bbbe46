/*
 * Lets JavaScript dismiss the startup splash overlay held by MainActivity and learn through a
 * promise whether the call succeeded.
 */
package com.quaroren.crm.bridge.startup_splash

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.quaroren.crm.MainActivity

class StartupSplashModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "StartupSplash"

    @ReactMethod
    fun hide(promise: Promise) {
        // The safe cast yields null both when no activity is current and when the current activity
        // is not MainActivity, so both cases take the reject path.
        val activity = reactApplicationContext.currentActivity as? MainActivity
        if (activity == null) {
            promise.reject("ACTIVITY_UNAVAILABLE", "MainActivity is not available")
            return
        }

        activity.hideStartupSplashOverlay()
        // Resolves with true only after hideStartupSplashOverlay has returned.
        promise.resolve(true)
    }
}
