/*
 * View manager for the economic calendar view: it hands four event names to the base class and
 * forwards each React prop to setProp under the same key. It shares one React name with the native
 * module.
 */
package com.quaroren.crm.bridge.economic_calendar

import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.BaseViewManager

class EconomicCalendarViewManager(reactContext: ReactApplicationContext, channel: BaseChannel?) :
    BaseViewManager(reactContext, channel) {

    override fun getName(): String {
        return economicCalendarModule.REACT_CLASS_NAME
    }

    override fun registerEvents(): List<String> = listOf(
        "onTap",
        "onHandleGoBack",
        "onHandleGoChat",
        "onHandleGotoEconomicDetail",
    )

    @ReactProp(name = "data")
    fun setData(root: FrameLayout?, data: String?) {
        // A null data prop is never forwarded, so setProp only ever receives a string for this
        // key.
        if (data != null) {
            setProp("data", data)
        }
    }

    @ReactProp(name = "androidHasInsetsTop")
    fun setAndroidHasInsetsTop(root: FrameLayout?, androidHasInsetsTop: Boolean) {
        // Boolean props always arrive with a value, so they are forwarded without a null check.
        setProp("androidHasInsetsTop", androidHasInsetsTop)
    }

    @ReactProp(name = "isFocus")
    fun setIsFocus(root: FrameLayout?, isFocus: Boolean) {
        setProp("isFocus", isFocus)
    }

}
