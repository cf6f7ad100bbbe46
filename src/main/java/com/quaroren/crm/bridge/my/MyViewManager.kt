/*
 * Registers the RNMyView native view and turns each React prop it receives into a setProp call
 * keyed by the prop's own name, while registerEvents lists the event names the view can send back
 * to JavaScript. Props arrive one at a time, so each setter forwards only its own value, and none
 * of them uses the FrameLayout root argument.
 */
package com.quaroren.crm.bridge.my

import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.BaseViewManager

class MyViewManager(
    reactContext: ReactApplicationContext,
    channel: BaseChannel?
) : BaseViewManager(reactContext, channel) {

    override fun getName(): String = "RNMyView"

    /**
     * onToast and onRequestError also appear in MyChoiesViewManager's event list.
     */
    override fun registerEvents(): List<String> = listOf(
        "onToast",
        "onRequestError",
        "onNavigate",
        "onTopRefresh"
    )

    @ReactProp(name = "isFocus")
    fun setIsFocus(root: FrameLayout?, isFocus: Boolean) {
        setProp("isFocus", isFocus)
    }

    @ReactProp(name = "tabHeight")
    fun setTabHeight(root: FrameLayout?, tabHeight: Double) {
        setProp("tabHeight", tabHeight)
    }

    @ReactProp(name = "screenHeight")
    fun setScreenHeight(root: FrameLayout?, screenHeight: Double) {
        setProp("screenHeight", screenHeight)
    }

    @ReactProp(name = "androidHasInsetsTop")
    fun setAndroidHasInsetsTop(root: FrameLayout?, androidHasInsetsTop: Boolean) {
        setProp("androidHasInsetsTop", androidHasInsetsTop)
    }

    @ReactProp(name = "token")
    fun setToken(root: FrameLayout?, token: String?) {
        // A null token is forwarded as an empty string rather than skipped, unlike the nullable
        // string props below, so a cleared token still makes a setProp call.
        setProp("token", token ?: "")
    }

    @ReactProp(name = "brandName")
    fun setBrandName(root: FrameLayout?, brandName: String?) {
        // A null brandName makes no setProp call at all; ossDomain, userInfo and auditInfo behave
        // the same way.
        brandName?.let { setProp("brandName", it) }
    }

    @ReactProp(name = "ossDomain")
    fun setOssDomain(root: FrameLayout?, ossDomain: String?) {
        ossDomain?.let { setProp("ossDomain", it) }
    }

    @ReactProp(name = "userInfo")
    fun setUserInfo(root: FrameLayout?, userInfo: String?) {
        userInfo?.let { setProp("userInfo", it) }
    }

    @ReactProp(name = "auditInfo")
    fun setAuditInfo(root: FrameLayout?, auditInfo: String?) {
        auditInfo?.let { setProp("auditInfo", it) }
    }

    @ReactProp(name = "unreadNum")
    fun setUnreadNum(root: FrameLayout?, unreadNum: Int) {
        // Int and Boolean props always forward a value, including 0 and false.
        setProp("unreadNum", unreadNum)
    }

    @ReactProp(name = "chatUnreadNum")
    fun setChatUnreadNum(root: FrameLayout?, chatUnreadNum: Int) {
        setProp("chatUnreadNum", chatUnreadNum)
    }
}
