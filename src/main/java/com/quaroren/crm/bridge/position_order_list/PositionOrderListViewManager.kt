/*
 * Declares the React Native view manager for the position/order list. It names the view, lists the
 * events it can emit, and maps each JavaScript prop to a setProp call keyed by the prop's own
 * name. The root FrameLayout argument is never read: every setter hands its value to the inherited
 * setProp. Flags arrive as plain booleans, while list, parameter and account data arrive as
 * strings.
 */
package com.quaroren.crm.bridge.position_order_list

import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.BaseViewManager

class PositionOrderListViewManager(reactContext: ReactApplicationContext, channel: BaseChannel?) : BaseViewManager(reactContext, channel) {
    /**
     * Uses the constant shared with PositionOrderListModule rather than its own literal.
     */
    override fun getName(): String {
        return PositionOrderListModule.REACT_CLASS_NAME
    }

    /**
     * Builds a new list of 32 distinct names on each call and returns it unchanged to
     * BaseViewManager. Nothing here filters, sorts or deduplicates the names.
     */
    override fun registerEvents(): List<String> {
        return listOf(
            "onHideNavbar",
            "onShowNavbar",
            "onShowBatchRisk",
            "onGuideLocation",
            "onHistoryDateRadio",
            "onOrderTabChange",
            "onToast",
            "onNavigate",
            "onBatchClose",
            "onBatchDelete",
            "onNavigateChart",
            "onSettingAccount",
            "onOrderBatchClosePosition",
            "onOrderSort",
            "onOrderFilter",
            "onOrderItemLongPress",
            "onItemTicketCopy",
            "onPositionOrderStatChanged",
            "onPositionSymbolListChanged",
            "onPositionOrderListChanged",
            "onOrderCollapseChange",
            "onCurrentOrderItemModify",
            "onPendingOrderItemModify",
            "onCurrentOrderItemClose",
            "onPendingOrderItemDelete",
            "onBatchDeleteGroupItems",
            "onBatchCloseGroupItems",
            "onBatchOperationCurrentGroupItems",
            "onBatchOperationPendingGroupItems",
            "onBatchModifyGroupItems",
            "onRequestError",
            "onNotTrade"
        )
    }

    /**
     * No defaultBoolean is given, so React Native passes false when the prop is missing or
     * removed. That false is forwarded like any other value, and the same holds for every Boolean
     * prop in this class.
     */
    @ReactProp(name = "isCollectMode")
    fun setIsCollectMode(root: FrameLayout?, isCollectMode: Boolean) {
        super.setProp("isCollectMode", isCollectMode)
    }

    @ReactProp(name = "openSound")
    fun setOpenSound(root: FrameLayout?, openSound: Boolean) {
        super.setProp("openSound", openSound)
    }

    @ReactProp(name = "openVibration")
    fun setOpenVibration(root: FrameLayout?, openVibration: Boolean) {
        super.setProp("openVibration", openVibration)
    }

    @ReactProp(name = "isFocus")
    fun setIsFocus(root: FrameLayout?, isFocus: Boolean) {
        super.setProp("isFocus", isFocus)
    }

    @ReactProp(name = "canShowTrade")
    fun setCanShowTrade(root: FrameLayout?, canShowTrade: Boolean) {
        super.setProp("canShowTrade", canShowTrade)
    }

    @ReactProp(name = "androidHasInsetsTop")
    fun setAndroidHasInsetsTop(root: FrameLayout?, androidHasInsetsTop: Boolean) {
        super.setProp("androidHasInsetsTop", androidHasInsetsTop)
    }

    /**
     * A null timezone, which is what arrives when the prop is removed, is dropped here instead of
     * being forwarded. As a result, setProp only ever sees non-null values for this key.
     */
    @ReactProp(name = "selectTimezone")
    fun setSelectTimezone(root: FrameLayout?, selectTimezone: String?) {
        selectTimezone?.let {
            super.setProp("selectTimezone", selectTimezone)
        }
    }

    /**
     * Uses the same null filtering as selectTimezone, though an empty string is still forwarded.
     */
    @ReactProp(name = "userId")
    fun setUserId(root: FrameLayout?, userId: String?) {
        userId?.let {
            super.setProp("userId", userId)
        }
    }

    @ReactProp(name = "priceColorInverted")
    fun setPriceColorInverted(root: FrameLayout?, priceColorInverted: Boolean) {
        super.setProp("priceColorInverted", priceColorInverted)
    }

    /**
     * From here on, the string props forward null unchanged, unlike selectTimezone and userId. So
     * setProp receives null for these keys whenever they are unset or removed.
     */
    @ReactProp(name = "sortParams")
    fun setSortParams(root: FrameLayout?, sortParams: String?) {
        super.setProp("sortParams", sortParams)
    }

    @ReactProp(name = "unavailableSymbols")
    fun setUnavailableSymbols(root: FrameLayout?, unavailableSymbols: String?) {
        super.setProp("unavailableSymbols", unavailableSymbols)
    }

    @ReactProp(name = "currencyTranslateSymbol")
    fun setCurrencyTranslateSymbol(root: FrameLayout?, currencyTranslateSymbol: String?) {
        super.setProp("currencyTranslateSymbol", currencyTranslateSymbol)
    }

    /**
     * The list and data props below are declared as String, so any structured content has to be
     * passed from JavaScript already serialized to text.
     */
    @ReactProp(name = "symbolDataList")
    fun setSymbolDataList(root: FrameLayout?, symbolDataList: String?) {
        super.setProp("symbolDataList", symbolDataList)
    }

    @ReactProp(name = "tradeList")
    fun setTradeList(root: FrameLayout?, tradeList: String?) {
        super.setProp("tradeList", tradeList)
    }

    @ReactProp(name = "tradeOrderStat")
    fun setTradeOrderStat(root: FrameLayout?, tradeOrderStat: String?) {
        super.setProp("tradeOrderStat", tradeOrderStat)
    }

    @ReactProp(name = "orderData")
    fun setOrderData(root: FrameLayout?, orderData: String?) {
        super.setProp("orderData", orderData)
    }

    @ReactProp(name = "historyParams")
    fun setHistoryParams(root: FrameLayout?, historyParams: String?) {
        super.setProp("historyParams", historyParams)
    }

    @ReactProp(name = "headerAccountInfo")
    fun setHeaderAccountInfo(root: FrameLayout?, headerAccountInfo: String?) {
        super.setProp("headerAccountInfo", headerAccountInfo)
    }

    @ReactProp(name = "historyLimitTip")
    fun setHistoryLimitTip(root: FrameLayout?, historyLimitTip: String?) {
        super.setProp("historyLimitTip", historyLimitTip)
    }
}
