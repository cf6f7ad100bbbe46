/*
 * Native module named after MainModule's React class name; its single method forwards a command
 * string and its promise to the base class's invokeMethod as runCommand.
 */
package com.quaroren.crm.bridge.main

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.BaseReactNativeModule

class MainReactNativeModule(
    reactContext: ReactApplicationContext,
    channel: BaseChannel?
) : BaseReactNativeModule(reactContext, channel) {

    override fun getName(): String {
        return MainModule.REACT_CLASS_NAME
    }

    @ReactMethod
    fun runCommand(command: String, promise: Promise) {
        invokeMethod("runCommand", command, promise)
    }
}
