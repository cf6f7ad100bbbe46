/*
 * Supplies React Native with its native modules and view managers. Each entry of
 * SharedManager.modules contributes one native module and one view manager, both built from the
 * same IModule. Because mutableMapOf keeps insertion order, these come out in the order
 * SharedManager declares them.
 */
package com.quaroren.crm.bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.saharacrm.FlutterTradeAccountChannelModule
import com.quaroren.crm.bridge.buildConfig.BuildConfigModule
import com.quaroren.crm.bridge.navigation_bar.NavigationBarModule
import com.quaroren.crm.bridge.startup_splash.StartupSplashModule

class AppPackageExtensions : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList()
        for (item in SharedManager.modules) {
            modules.add(item.value.getReactModule(reactContext))
        }

        // The four fixed modules are appended after the shared ones and have no view manager, so
        // the module list is four longer than the view manager list.
        modules.add(BuildConfigModule())
        modules.add(StartupSplashModule(reactContext))
        modules.add(NavigationBarModule(reactContext))
        modules.add(FlutterTradeAccountChannelModule(reactContext))

        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        val viewManagers: MutableList<ViewManager<*, *>> = ArrayList()
        for (item in SharedManager.modules) {
            viewManagers.add(item.value.getViewManager(reactContext))
        }
        return viewManagers
    }
}
