/*
 * Supplies the shared part of IModule: the React module and the view manager are each built once
 * by the subclass's create methods and then reused, and setChannel keeps the channel in
 * methodChannel.
 */
package com.quaroren.crm.bridge.base

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.uimanager.ViewGroupManager

abstract class BaseModule<M : ReactContextBaseJavaModule, VM : ViewGroupManager<*>> : IModule<M, VM> {

    var methodChannel: BaseChannel? = null
    lateinit var reactNativeModule: M
    lateinit var viewManager: VM

    /**
     * Only the first call's context is used; later calls return the cached module, and
     * getViewManager caches the same way.
     */
    override fun getReactModule(context: ReactApplicationContext): M {
        if (!this::reactNativeModule.isInitialized) reactNativeModule = createReactModule(context)
        return reactNativeModule
    }

    override fun getViewManager(context: ReactApplicationContext): VM {
        if (!this::viewManager.isInitialized) viewManager = createViewManager(context)
        return viewManager
    }

    override fun setChannel(channel: BaseChannel) {
        this.methodChannel = channel
    }
}
