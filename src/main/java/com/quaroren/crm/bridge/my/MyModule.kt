/*
 * Ties the "my" screen's bridge pieces to one channel name and one Dart entry point, and builds
 * both the view manager and the native module from the inherited methodChannel so the two share
 * it.
 */
package com.quaroren.crm.bridge.my

import com.facebook.react.bridge.ReactApplicationContext
import com.quaroren.crm.bridge.base.BaseModule

class MyModule : BaseModule<MyReactNativeModule, MyViewManager>() {

    companion object {
        private const val CHANNEL_NAME = "flutterModuleRn.myChannel"
        const val DART_ENTRANCE = "myEntrypoint"
        /**
         * Same string that both MyReactNativeModule and MyViewManager return from getName.
         */
        const val REACT_CLASS_NAME = "RNMyView"
    }

    override fun getChannelName(): String = CHANNEL_NAME
    
    override fun getEntrance(): String = DART_ENTRANCE
    
    override fun createViewManager(context: ReactApplicationContext): MyViewManager {
        return MyViewManager(context, methodChannel)
    }
    
    override fun createReactModule(context: ReactApplicationContext): MyReactNativeModule {
        return MyReactNativeModule(context, methodChannel)
    }
}
