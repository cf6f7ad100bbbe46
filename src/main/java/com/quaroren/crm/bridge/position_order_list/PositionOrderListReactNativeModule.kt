/*
 * Exposes the position/order list calls to JavaScript. Each @ReactMethod forwards its string
 * argument to the inherited invokeMethod under a method name equal to its own name.
 */
package com.quaroren.crm.bridge.position_order_list

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.BaseReactNativeModule

class PositionOrderListReactNativeModule(reactContext: ReactApplicationContext, channel: BaseChannel?) : BaseReactNativeModule(reactContext, channel) {
    /**
     * Returns a literal equal to PositionOrderListModule.REACT_CLASS_NAME, not the constant, so
     * changing one leaves the other unchanged.
     */
    override fun getName(): String {
        return "RNPositionOrderListView"
    }

    /**
     * This call and the next four pass null as the promise, so the JavaScript caller gets no
     * result back from them.
     */
    @ReactMethod
    fun handleOrderFoldUpMethod(data: String) {
        super.invokeMethod("handleOrderFoldUpMethod", data, null)
    }

    @ReactMethod
    fun updateWsTradeItem(data: String) {
        super.invokeMethod("updateWsTradeItem", data, null)
    }

    @ReactMethod
    fun updateWsOrderItem(data: String) {
        super.invokeMethod("updateWsOrderItem", data, null)
    }

    @ReactMethod
    fun updateWsMarket(data: String) {
        super.invokeMethod("updateWsMarket", data, null)
    }

    @ReactMethod
    fun closeListSlidable(data: String) {
        super.invokeMethod("closeListSlidable", data, null)
    }

    /**
     * This is the only call in this class that passes the caller's promise on, and that promise
     * may itself be null.
     */
    @ReactMethod
    fun runCommand(command: String, promise: Promise?) {
        super.invokeMethod("runCommand", command, promise)
    }
}
