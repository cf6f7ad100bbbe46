/*
 * Native module that lets JavaScript pass a string payload, with a promise for the reply, to the
 * base class's invokeMethod under the name setDataWithCallback.
 */
package com.quaroren.crm.bridge.economic_calendar

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.BaseReactNativeModule

class EconomicCalendarReactNativeModule(
    reactContext: ReactApplicationContext, channel: BaseChannel?
) : BaseReactNativeModule(reactContext, channel) {

    override fun getName(): String {
        // Same name as the view manager returns, taken from the shared companion constant.
        return economicCalendarModule.REACT_CLASS_NAME
    }

    @ReactMethod
    fun setDataWithCallback(data: String, promise: Promise?) {
        invokeMethod("setDataWithCallback", data, promise)
    }
}
