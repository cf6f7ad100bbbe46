/*
 * View manager for the main view: it returns seven event names to the base class and forwards each
 * React prop to setProp under the same key. Most nullable string props are forwarded as received,
 * null included. deviceSecret and touristId become an empty string when null, and chatUnreadNum
 * passes a nullable Int unchanged. Boolean props always arrive with a value, so they need no null
 * handling.
 */
package com.quaroren.crm.bridge.main

import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.BaseViewManager

class MainViewManager(
    reactContext: ReactApplicationContext,
    channel: BaseChannel?
) : BaseViewManager(reactContext, channel) {

    override fun getName(): String {
        // Matches MainReactNativeModule's name, so the view and the native module share one React
        // class name.
        return MainModule.REACT_CLASS_NAME
    }

    override fun registerEvents(): List<String> = listOf(
        "onNavigate",
        "onToast",
        "onFaultToast",
        "onHandleCallBackFlutterEvent",
        "onLoginOut",
        "onGeneralMethod",
        "onLoginOutAction",
    )

    @ReactProp(name = "deviceId")
    fun setDeviceId(root: FrameLayout?, deviceId: String?) {
        // A null deviceId is forwarded as null, unlike deviceSecret below.
        setProp("deviceId", deviceId)
    }

    @ReactProp(name = "deviceSecret")
    fun setDeviceSecret(root: FrameLayout?, deviceSecret: String?) {
        // Null becomes an empty string, so setProp never receives null for this key.
        setProp("deviceSecret", deviceSecret ?: "")
    }

    @ReactProp(name = "token")
    fun setToken(root: FrameLayout?, token: String?) {
        setProp("token", token)
    }

    @ReactProp(name = "domainGateway")
    fun setDomainGateway(root: FrameLayout?, domainGateway: String?) {
        setProp("domainGateway", domainGateway)
    }

    @ReactProp(name = "allDomainGateway")
    fun setAllDomainGateway(root: FrameLayout?, allDomainGateway: String?) {
        setProp("allDomainGateway", allDomainGateway)
    }

    @ReactProp(name = "appConfig")
    fun setAppConfig(root: FrameLayout?, appConfig: String?) {
        setProp("appConfig", appConfig)
    }

    @ReactProp(name = "ipAddress")
    fun setIpAddress(root: FrameLayout?, ipAddress: String?) {
        setProp("ipAddress", ipAddress)
    }

    @ReactProp(name = "userInfo")
    fun setUserInfo(root: FrameLayout?, userInfo: String?) {
        setProp("userInfo", userInfo)
    }

    @ReactProp(name = "touristId")
    fun setTouristId(root: FrameLayout?, touristId: String?) {
        // Same null-to-empty rule as deviceSecret.
        setProp("touristId", touristId ?: "")
    }

    @ReactProp(name = "isFocusInFlutter")
    fun setIsFocusInFlutter(root: FrameLayout?, isFocusInFlutter: Boolean) {
        setProp("isFocusInFlutter", isFocusInFlutter)
    }

    @ReactProp(name = "priceColorInverted")
    fun setPriceColorInverted(root: FrameLayout?, priceColorInverted: Boolean) {
        setProp("priceColorInverted", priceColorInverted)
    }

    @ReactProp(name = "androidHasInsetsTop")
    fun setAndroidHasInsetsTop(root: FrameLayout?, androidHasInsetsTop: Boolean) {
        setProp("androidHasInsetsTop", androidHasInsetsTop)
    }

    @ReactProp(name = "openSound")
    fun setOpenSound(root: FrameLayout?, openSound: Boolean) {
        setProp("openSound", openSound)
    }

    @ReactProp(name = "openVibration")
    fun setOpenVibration(root: FrameLayout?, openVibration: Boolean) {
        setProp("openVibration", openVibration)
    }

    @ReactProp(name = "chatUnreadNum")
    fun setChatUnreadNum(root: FrameLayout?, chatUnreadNum: Int?) {
        // Declared Int?, so a null count is forwarded as null rather than being turned into a
        // number here.
        setProp("chatUnreadNum", chatUnreadNum)
    }

    @ReactProp(name = "language")
    fun setLanguage(root: FrameLayout?, language: String?) {
        setProp("language", language)
    }
}
