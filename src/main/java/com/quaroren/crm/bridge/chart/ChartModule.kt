/*
 * Configures BaseModule for the chart: it supplies the channel name and Dart entry name, and
 * builds the view manager and the React module, each given the inherited methodChannel.
 */
package com.quaroren.crm.bridge.chart

import com.facebook.react.bridge.ReactApplicationContext
import com.quaroren.crm.bridge.base.BaseModule

class ChartModule : BaseModule<ChartReactNativeModule, ChartViewManager>() {

    companion object {
        private const val CHANNEL_NAME = "flutterModuleRn.MethodChannel"
        const val DART_ENTRANCE = "kChartEntryPoint"
        /**
         * Both ChartReactNativeModule and ChartViewManager return this from getName, so the JS
         * module and the native view share one name.
         */
        const val REACT_CLASS_NAME = "RNFlutterView"
    }

    override fun getChannelName(): String = CHANNEL_NAME

    override fun getEntrance(): String = DART_ENTRANCE

    override fun createViewManager(context: ReactApplicationContext): ChartViewManager {
        return ChartViewManager(context, methodChannel)
    }

    override fun createReactModule(context: ReactApplicationContext): ChartReactNativeModule {
        return ChartReactNativeModule(context, methodChannel)
    }
}
