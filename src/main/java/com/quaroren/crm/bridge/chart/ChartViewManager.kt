/*
 * Declares the chart view's name, the event names it registers and the React props it accepts.
 * Every prop setter forwards its value to BaseViewManager.setProp under the prop's own name and
 * ignores the root view argument. A null string prop causes no setProp call, so nothing sent
 * earlier is overwritten from this class. Boolean, Int and Float props are always forwarded. When
 * JS removes one of them, React Native delivers its default of false or 0.
 */
package com.quaroren.crm.bridge.chart

import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.BaseViewManager

class ChartViewManager(
    reactContext: ReactApplicationContext,
    channel: BaseChannel?,
) : BaseViewManager(reactContext, channel) {

    override fun getName(): String {
        return ChartModule.REACT_CLASS_NAME
    }

    /**
     * These names are handed to BaseViewManager; adding an event from the chart means adding its
     * name here.
     */
    override fun registerEvents(): List<String> {
        return listOf(
            "onChartTap",
            "onWidgetSelect",
            "onWidgetUpdate",
            "onHandleWidgetsCreatedFinished",
            "onTradeLevelDrag",
            "onTradeLevelTap",
            "onCrossPointerMove",
            "onLoadMore",
            "onScaleLevelChange",
            "onXFrontPaddingChange",
            "onScrollChange",
            "onShowChartLineOpenHiddenIcon",
            "onShowChartLineSwitchScreenIcon",
            "onReactNativeToast",
            "onHandleCleanActiveOrder",
            "onHandleInit",
            "onHandleSymbolSelectPress",
            "onChangeShowCrossPointer",
            "onChartFirstInitFinish",
        )
    }

    @ReactProp(name = "data")
    fun setData(root: FrameLayout?, data: String?) {
        // Example: a data prop that changes from a string to null makes no call, while a new
        // string is forwarded as is.
        if (data != null) {
            super.setProp("data", data)
        }
    }

    @ReactProp(name = "symbol")
    fun setSymbol(root: FrameLayout?, symbol: String?) {
        if (symbol != null) {
            super.setProp("symbol", symbol)
        }
    }

    @ReactProp(name = "period")
    fun setPeriod(root: FrameLayout?, period: Int) {
        super.setProp("period", period)
    }

    @ReactProp(name = "showTradeLevel")
    fun setShowTradeLevel(root: FrameLayout?, showTradeLevel: Boolean) {
        super.setProp("showTradeLevel", showTradeLevel)
    }

    @ReactProp(name = "tradeLevelData")
    fun setTradeLevelData(root: FrameLayout?, tradeLevelData: String?) {
        if (tradeLevelData != null) {
            super.setProp("tradeLevelData", tradeLevelData)
        }
    }

    @ReactProp(name = "panelTopTipData")
    fun setPanelTopTipData(root: FrameLayout?, panelTopTipData: String?) {
        if (panelTopTipData != null) {
            super.setProp("panelTopTipData", panelTopTipData)
        }
    }

    @ReactProp(name = "showTradeHistory")
    fun setShowTradeHistory(root: FrameLayout?, showTradeHistory: Boolean) {
        super.setProp("showTradeHistory", showTradeHistory)
    }

    @ReactProp(name = "tradeHistoryData")
    fun setTradeHistoryData(root: FrameLayout?, tradeHistoryData: String?) {
        if (tradeHistoryData != null) {
            super.setProp("tradeHistoryData", tradeHistoryData)
        }
    }

    @ReactProp(name = "askPrice")
    fun setAskPrice(root: FrameLayout?, askPrice: String?) {
        if (askPrice != null) {
            super.setProp("askPrice", askPrice)
        }
    }

    @ReactProp(name = "showAskPrice")
    fun setShowAskPrice(root: FrameLayout?, showAskPrice: Boolean) {
        super.setProp("showAskPrice", showAskPrice)
    }

    @ReactProp(name = "showVolume")
    fun setShowVolume(root: FrameLayout?, showVolume: Boolean) {
        super.setProp("showVolume", showVolume)
    }

    @ReactProp(name = "showGrid")
    fun setShowGrid(root: FrameLayout?, showGrid: Boolean) {
        super.setProp("showGrid", showGrid)
    }

    @ReactProp(name = "showChartLineOpenHiddenIcon")
    fun setShowChartLineOpenHiddenIcon(root: FrameLayout?, showChartLineOpenHiddenIcon: Boolean) {
        super.setProp("showChartLineOpenHiddenIcon", showChartLineOpenHiddenIcon)
    }

    @ReactProp(name = "showChartLineSwitchScreenIcon")
    fun setShowChartLineSwitchScreenIcon(root: FrameLayout?, showChartLineSwitchScreenIcon: Boolean) {
        super.setProp("showChartLineSwitchScreenIcon", showChartLineSwitchScreenIcon)
    }

    @ReactProp(name = "showCrossPointer")
    fun setShowCrossPointer(root: FrameLayout?, showCrossPointer: Boolean) {
        super.setProp("showCrossPointer", showCrossPointer)
    }

    @ReactProp(name = "chartType")
    fun setChartType(root: FrameLayout?, chartType: String?) {
        if (chartType != null) {
            super.setProp("chartType", chartType)
        }
    }

    @ReactProp(name = "chartColors")
    fun setChartColors(root: FrameLayout?, chartColors: String?) {
        if (chartColors != null) {
            super.setProp("chartColors", chartColors)
        }
    }

    /**
     * The integers are passed through with no range check in this class.
     */
    @ReactProp(name = "digits")
    fun setDigits(root: FrameLayout?, digits: Int) {
        super.setProp("digits", digits)
    }

    @ReactProp(name = "timezone")
    fun setTimezone(root: FrameLayout?, timezone: Int) {
        super.setProp("timezone", timezone)
    }

    @ReactProp(name = "defaultVolume")
    fun setDefaultVolume(root: FrameLayout?, defaultVolume: Float) {
        // A removed float prop arrives as 0f and is forwarded like any other value.
        super.setProp("defaultVolume", defaultVolume)
    }

    @ReactProp(name = "defaultScaleLevel")
    fun setDefaultScaleLevel(root: FrameLayout?, defaultScaleLevel: Int) {
        super.setProp("defaultScaleLevel", defaultScaleLevel)
    }

    /**
     * React Native binds by the annotation name, so the Kotlin method name setFrontPadding does
     * not have to match xFrontPadding.
     */
    @ReactProp(name = "xFrontPadding")
    fun setFrontPadding(root: FrameLayout?, xFrontPadding: Float) {
        super.setProp("xFrontPadding", xFrontPadding)
    }
}
