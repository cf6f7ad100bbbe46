/*
 * Stand-in for React Native's ReactHost: it builds the one ReactApplicationContext of the app and
 * instantiates every package of its ReactNativeHost, as React Native does when it starts.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(private val context: Context, private val reactNativeHost: ReactNativeHost) {
    var currentReactContext: ReactApplicationContext? = null
        private set

    fun start(): ReactApplicationContext = currentReactContext
        ?: ReactApplicationContext(context.applicationContext).also { reactContext ->
            currentReactContext = reactContext
            for (reactPackage in reactNativeHost.getPackages()) {
                reactContext.nativeModules.addAll(reactPackage.createNativeModules(reactContext))
                reactContext.viewManagers.addAll(reactPackage.createViewManagers(reactContext))
            }
        }
}
