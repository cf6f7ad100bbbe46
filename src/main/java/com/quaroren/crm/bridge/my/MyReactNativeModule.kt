/*
 * Exposes one promise-based runCommand to JavaScript under the name RNMyView and forwards the
 * command string over the shared channel.
 */
package com.quaroren.crm.bridge.my

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.BaseReactNativeModule

class MyReactNativeModule(
    reactContext: ReactApplicationContext,
    channel: BaseChannel?
) : BaseReactNativeModule(reactContext, channel) {

    override fun getName(): String = "RNMyView"

    @ReactMethod
    fun runCommand(command: String, promise: Promise?) {
        // This method neither resolves nor rejects the promise itself; it passes the promise on to
        // invokeMethod.
        invokeMethod("runCommand", command, promise)
    }

}
