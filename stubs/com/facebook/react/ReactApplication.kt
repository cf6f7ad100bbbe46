/*
 * Stand-in for React Native's ReactApplication (React Native cannot host the app on the JVM: its
 * entry points load Android-only native libraries).
 */
package com.facebook.react

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
    val reactHost: ReactHost?
}
