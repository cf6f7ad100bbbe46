/*
 * Wires up the RNMyChoiesView bridge by giving the base module its own channel name and Dart entry
 * point. It then creates the view manager and the native module with the same inherited
 * methodChannel, so both sides use one channel.
 */
package com.quaroren.crm.bridge.myChoies

import com.facebook.react.bridge.ReactApplicationContext
import com.quaroren.crm.bridge.base.BaseModule

class MyChoiesModule : BaseModule<MyChoiesReactNativeModule, MyChoiesViewManager>() {

    companion object {
        private const val CHANNEL_NAME = "flutterModuleRn.myChoiesChannel"
        const val DART_ENTRANCE = "myChoiesEntrypoint"
        const val REACT_CLASS_NAME = "RNMyChoiesView"
    }

    override fun getChannelName(): String = CHANNEL_NAME
    
    override fun getEntrance(): String = DART_ENTRANCE
    
    override fun createViewManager(context: ReactApplicationContext): MyChoiesViewManager {
        return MyChoiesViewManager(context, methodChannel)
    }
    
    override fun createReactModule(context: ReactApplicationContext): MyChoiesReactNativeModule {
        return MyChoiesReactNativeModule(context, methodChannel)
    }
}
