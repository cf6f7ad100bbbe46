/*
 * Binds the position/order list feature to BaseModule by supplying fixed entry-point and channel
 * names and building its view manager and native module. Both factories pass the inherited
 * methodChannel to the object they create, so the view and the callable module are built with the
 * same channel reference.
 */
package com.quaroren.crm.bridge.position_order_list

import com.facebook.react.bridge.ReactApplicationContext
import com.quaroren.crm.bridge.base.BaseModule

class PositionOrderListModule : BaseModule<PositionOrderListReactNativeModule, PositionOrderListViewManager>() {
    override fun getEntrance(): String {
        return DART_ENTRANCE
    }

    override fun getChannelName(): String {
        return CHANNEL_NAME
    }

    override fun createViewManager(context: ReactApplicationContext): PositionOrderListViewManager {
        return PositionOrderListViewManager(context, methodChannel)
    }

    override fun createReactModule(context: ReactApplicationContext): PositionOrderListReactNativeModule {
        return PositionOrderListReactNativeModule(context, methodChannel)
    }

    companion object {
        /**
         * Also returned by PositionOrderListViewManager.getName, while
         * PositionOrderListReactNativeModule.getName repeats the same text as a literal.
         */
        const val REACT_CLASS_NAME = "RNPositionOrderListView"
        const val DART_ENTRANCE = "positionOrderListEntrypoint"
        private const val CHANNEL_NAME = "flutterModuleRn.positionOrderListChannel"
    }
}
