/*
 * Exposes FlutterCacheCleanerModule to React Native: each call to createNativeModules builds a new
 * module on the given context, and the package adds no view managers.
 */
package com.quaroren.crm.bridge.flutter_cache_cleaner

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class FlutterCacheCleanerPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
        mutableListOf(FlutterCacheCleanerModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> =
        mutableListOf()
}
