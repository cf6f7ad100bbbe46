/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher: hands application events on to the Expo
 * modules' listeners, of which this build has none.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
    @JvmStatic
    fun onApplicationCreate(application: Application) {
    }

    @JvmStatic
    fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    }
}
