/*
 * Wires the main bridge: it gives the base module its channel name and entry point, and builds
 * MainViewManager and MainReactNativeModule, passing both the same methodChannel.
 */
package com.quaroren.crm.bridge.main

import com.facebook.react.bridge.ReactApplicationContext
import com.quaroren.crm.bridge.base.BaseModule

class MainModule : BaseModule<MainReactNativeModule, MainViewManager>() {

    override fun getChannelName(): String {
        return CHANNEL_NAME
    }

    override fun createViewManager(context: ReactApplicationContext): MainViewManager {
        return MainViewManager(context, methodChannel)
    }

    override fun createReactModule(context: ReactApplicationContext): MainReactNativeModule {
        return MainReactNativeModule(context, methodChannel)
    }

    override fun getEntrance(): String = DART_ENTRANCE

    companion object {
        const val REACT_CLASS_NAME: String = "RNMainView"
        /**
         * FlutterCacheCleanerModule looks up a cached engine under this same string.
         */
        private const val CHANNEL_NAME: String = "flutterModuleRn.mainChannel"
        const val DART_ENTRANCE: String = "mainEntryPoint"
    }
}
