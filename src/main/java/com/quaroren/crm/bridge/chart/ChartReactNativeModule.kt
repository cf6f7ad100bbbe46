/*
 * Chart commands callable from JS, each forwarded to BaseReactNativeModule.invokeMethod with a
 * fixed method name and the string argument unchanged. Only runCommand passes a promise through.
 * The other methods pass null, so JS receives no result from them. The method names used here are
 * the ones the receiving side has to recognise.
 */
package com.quaroren.crm.bridge.chart

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.BaseReactNativeModule

class ChartReactNativeModule(
    reactContext: ReactApplicationContext,
    channel: BaseChannel?,
) : BaseReactNativeModule(reactContext, channel) {

    override fun getName(): String {
        return ChartModule.REACT_CLASS_NAME
    }

    @ReactMethod
    fun updateDataItem(data: String) {
        super.invokeMethod("updateDataItem", data, null)
    }

    @ReactMethod
    fun prependData(data: String) {
        super.invokeMethod("prependData", data, null)
    }

    @ReactMethod
    fun appendHistoryDataItem(data: String) {
        super.invokeMethod("appendHistoryDataItem", data, null)
    }

    @ReactMethod
    fun runCommand(command: String, promise: Promise?) {
        super.invokeMethod("runCommand", command, promise)
    }
}
