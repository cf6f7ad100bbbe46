/*
 * Registers the RNMyChoiesView native view, lists the eleven event names it can send to
 * JavaScript, and forwards each React prop it receives to setProp under the same key. None of the
 * setters uses the FrameLayout root they are given.
 */
package com.quaroren.crm.bridge.myChoies

import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.BaseViewManager

class MyChoiesViewManager(
    reactContext: ReactApplicationContext,
    channel: BaseChannel?
) : BaseViewManager(reactContext, channel) {

    override fun getName(): String = "RNMyChoiesView"

    override fun registerEvents(): List<String> = listOf(
        "onSelectSymbolListChange",
        "onHandleSwitchAccount",
        "onHandleAdd",
        "onHandleGotoLogin",
        "onHandlePressSymbol",
        "onHandlePressSymbolDetail",
        "onHandleLoading",
        "onToast",
        "onRequestError",
        "onHandleShowBindDialog",
        "onHandleClickEditMyChoicesList"
    )

    @ReactProp(name = "isFocus")
    fun setIsFocus(root: FrameLayout?, isFocus: Boolean) {
        setProp("isFocus", isFocus)
    }

    @ReactProp(name = "headerAccountInfo")
    fun setHeaderAccountInfo(root: FrameLayout?, headerAccountInfo: String?) {
        // Unlike the Boolean props, a null headerAccountInfo makes no setProp call, so nothing is
        // sent for it.
        headerAccountInfo?.let { setProp("headerAccountInfo", it) }
    }

    @ReactProp(name = "priceColorInverted")
    fun setPriceColorInverted(root: FrameLayout?, priceColorInverted: Boolean) {
        // Boolean props always forward a value, including false.
        setProp("priceColorInverted", priceColorInverted)
    }

    @ReactProp(name = "noDeleteFilterSymbolList")
    fun setNoDeleteFilterSymbolList(root: FrameLayout?, noDeleteFilterSymbolList: String?) {
        // The list arrives as one String, not an array, and is forwarded unchanged; a null value
        // is skipped, as with headerAccountInfo.
        noDeleteFilterSymbolList?.let { setProp("noDeleteFilterSymbolList", it) }
    }

    @ReactProp(name = "androidHasInsetsTop")
    fun setAndroidHasInsetsTop(root: FrameLayout?, androidHasInsetsTop: Boolean) {
        setProp("androidHasInsetsTop", androidHasInsetsTop)
    }
}
