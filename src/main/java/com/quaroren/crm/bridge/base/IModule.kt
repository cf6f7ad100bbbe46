/*
 * Declares what each bridge module provides: two names, a React module and a view manager, each
 * with a getter and a create method, plus a channel setter; BaseModule makes the getters cache the
 * create results.
 */
package com.quaroren.crm.bridge.base

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.uimanager.ViewGroupManager

interface IModule<M : ReactContextBaseJavaModule, VM : ViewGroupManager<*>> {

  fun getEntrance(): String

  fun getChannelName(): String

  fun getReactModule(context: ReactApplicationContext): M

  fun getViewManager(context: ReactApplicationContext): VM

  fun createReactModule(context: ReactApplicationContext): M

  fun createViewManager(context: ReactApplicationContext): VM

  fun setChannel(channel: BaseChannel)
}
