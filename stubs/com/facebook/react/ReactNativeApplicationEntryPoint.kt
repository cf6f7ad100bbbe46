/*
 * Stand-in for the ReactNativeApplicationEntryPoint that React Native's Gradle plugin generates.
 * It loads React Native's native libraries, of which the JVM stand-in has none.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
    @JvmStatic
    fun loadReactNative(context: Context) {
    }
}
