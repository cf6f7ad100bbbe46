/*
 * Exposes a single JavaScript call, setDataWithCallback. It forwards its string and the caller's
 * promise, which may be null, to the inherited invokeMethod under the same name.
 */
package com.quaroren.crm.bridge.test

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.BaseReactNativeModule

class TestReactNativeModule(reactContext: ReactApplicationContext, channel: BaseChannel?) : BaseReactNativeModule(reactContext, channel) {
    /**
     * Returns a literal that matches TestModule.REACT_CLASS_NAME, but the two are not linked in
     * code.
     */
    override fun getName(): String {
        return "RNTestView"
    }

    @ReactMethod
    fun setDataWithCallback(data: String, promise: Promise?) {
        super.invokeMethod("setDataWithCallback", data, promise)
    }
}
