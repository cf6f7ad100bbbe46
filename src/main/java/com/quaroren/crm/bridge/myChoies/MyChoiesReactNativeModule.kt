/*
 * Exposes five JavaScript-callable methods under RNMyChoiesView. Each one forwards its string
 * argument over the shared channel and uses the Kotlin method's own name as the channel method
 * name.
 */
package com.quaroren.crm.bridge.myChoies

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.BaseReactNativeModule

class MyChoiesReactNativeModule(
    reactContext: ReactApplicationContext,
    channel: BaseChannel?
) : BaseReactNativeModule(reactContext, channel) {

    override fun getName(): String = "RNMyChoiesView"

    @ReactMethod
    fun tradeMessage(data: String) {
        // No promise is passed here, so tradeMessage, addSymbol, loginOut and tradeOn return
        // nothing to JavaScript; only runCommand gives the caller a promise.
        invokeMethod("tradeMessage", data, null)
    }

    @ReactMethod
    fun addSymbol(data: String) {
        invokeMethod("addSymbol", data, null)
    }

    @ReactMethod
    fun loginOut(data: String) {
        invokeMethod("loginOut", data, null)
    }

    @ReactMethod
    fun tradeOn(data: String) {
        invokeMethod("tradeOn", data, null)
    }

    @ReactMethod
    fun runCommand(command: String, promise: Promise?) {
        invokeMethod("runCommand", command, promise)
    }

}
