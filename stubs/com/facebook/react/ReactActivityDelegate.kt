/*
 * Stand-in for React Native's ReactActivityDelegate: on create it starts the application's
 * ReactHost and shows the React root view; on resume it makes its activity the current one.
 */
package com.facebook.react

import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(private val activity: ReactActivity?, private val mainComponentName: String?) {
    open fun onCreate(savedInstanceState: Bundle?) {
        val activity = activity ?: return
        (activity.application as ReactApplication).reactHost?.start()
        activity.setContentView(FrameLayout(activity))
    }

    open fun onResume() {
        val activity = activity ?: return
        (activity.application as ReactApplication).reactHost?.currentReactContext?.currentActivity = activity
    }

    open fun onDestroy() {
        val reactContext = (activity?.application as? ReactApplication)?.reactHost?.currentReactContext ?: return
        if (reactContext.currentActivity === activity) reactContext.currentActivity = null
    }
}
