/*
 * Lets JavaScript change the system navigation bar through the current MainActivity, under the
 * name AppNavigationBar, and reports success or failure through a promise. Both methods look up
 * the activity first and reject early if it is missing, so nothing changes when no MainActivity is
 * in front.
 */
package com.quaroren.crm.bridge.navigation_bar

import android.graphics.Color
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.quaroren.crm.MainActivity

class NavigationBarModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AppNavigationBar"

    /**
     * Controls whether the system enforces navigation bar contrast.
     */
    @ReactMethod
    fun setContrastEnforced(enforced: Boolean, promise: Promise) {
        // The as? cast yields null both when there is no current activity and when the current one
        // is a different Activity type.
        val activity = reactApplicationContext.currentActivity as? MainActivity
        if (activity == null) {
            promise.reject("ACTIVITY_UNAVAILABLE", "MainActivity is not available")
            return
        }
        
        activity.setNavigationBarContrastEnforced(enforced)
        promise.resolve(true)
    }

    /**
     * Sets the navigation bar color.
     * @param color Hex color string or "transparent" for transparent (e.g. "#FFFFFF", "#000000", "transparent").
     */
    @ReactMethod
    fun setColor(color: String, promise: Promise) {
        val activity = reactApplicationContext.currentActivity as? MainActivity
        if (activity == null) {
            promise.reject("ACTIVITY_UNAVAILABLE", "MainActivity is not available")
            return
        }
        
        // The activity check runs first, so a bad color with no activity rejects with
        // ACTIVITY_UNAVAILABLE. "TRANSPARENT" also matches here, and "#FFFFFF" parses to opaque
        // white. A string that parseColor can't read makes it throw, and the promise rejects with
        // INVALID_COLOR.
        val colorInt = try {
            if (color.equals("transparent", ignoreCase = true)) {
                Color.TRANSPARENT
            } else {
                Color.parseColor(color)
            }
        } catch (e: Exception) {
            promise.reject("INVALID_COLOR", "Invalid color: $color", e)
            return
        }
        
        activity.setNavigationBarColor(colorInt)
        promise.resolve(true)
    }
}
