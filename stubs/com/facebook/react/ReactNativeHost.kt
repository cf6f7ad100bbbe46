/*
 * Stand-in for React Native's ReactNativeHost: the packages and settings of the app's React
 * Native instance.
 */
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost(val application: Application) {
    abstract fun getPackages(): MutableList<ReactPackage>

    open fun getJSMainModuleName(): String = "index.android"

    abstract val useDeveloperSupport: Boolean
}
