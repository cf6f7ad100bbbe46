/*
 * Wires a test view into BaseModule in the same way as the position/order list module. It supplies
 * fixed entry-point and channel names, plus factories that give the inherited methodChannel to a
 * TestViewManager and a TestReactNativeModule.
 */
package com.quaroren.crm.bridge.test

import com.facebook.react.bridge.ReactApplicationContext
import com.quaroren.crm.bridge.base.BaseModule

class TestModule : BaseModule<TestReactNativeModule, TestViewManager>() {
    override fun getEntrance(): String {
        return DART_ENTRANCE
    }

    override fun getChannelName(): String {
        return CHANNEL_NAME
    }

    override fun createViewManager(context: ReactApplicationContext): TestViewManager {
        return TestViewManager(context, methodChannel)
    }

    override fun createReactModule(context: ReactApplicationContext): TestReactNativeModule {
        return TestReactNativeModule(context, methodChannel)
    }

    companion object {
        /**
         * Also returned by TestViewManager.getName, while TestReactNativeModule.getName spells the
         * same text as a literal.
         */
        const val REACT_CLASS_NAME = "RNTestView"
        const val DART_ENTRANCE = "testWidget"
        private const val CHANNEL_NAME = "flutterModuleRn.TestChannel"
    }
}
