/*
 * Stand-in for the PackageList that React Native's Gradle plugin generates: the autolinked
 * packages, of which this build has none.
 */
package com.facebook.react

class PackageList(private val reactNativeHost: ReactNativeHost) {
    val packages: ArrayList<ReactPackage>
        get() = ArrayList()
}
