/*
 * Wires the economic calendar bridge: it gives the base module its channel name and entry point,
 * and builds the view manager and the native module, handing both the same methodChannel.
 */
package com.quaroren.crm.bridge.economic_calendar

import com.facebook.react.bridge.ReactApplicationContext
import com.quaroren.crm.bridge.base.BaseModule

class economicCalendarModule : BaseModule<EconomicCalendarReactNativeModule, EconomicCalendarViewManager>() {

    override fun getChannelName(): String {
        return CHANNEL_NAME
    }

    override fun createViewManager(context: ReactApplicationContext): EconomicCalendarViewManager {
        return EconomicCalendarViewManager(context, methodChannel)
    }

    override fun createReactModule(context: ReactApplicationContext): EconomicCalendarReactNativeModule {
        return EconomicCalendarReactNativeModule(context, methodChannel)
    }

    override fun getEntrance(): String = DART_ENTRANCE

    companion object {
        /**
         * Returned by getName in both the view manager and the native module, so the two register
         * under one name.
         */
        const val REACT_CLASS_NAME: String = "RNEconomicCalendarView"
        private const val CHANNEL_NAME: String = "flutterModuleRn.EconCalendarChannel"
        const val DART_ENTRANCE: String = "economicCalendarEntryPoint"
    }
}
