/*
 * Stand-in for Expo's ReactNativeHostWrapper: hands every call on to the ReactNativeHost it wraps.
 */
package expo.modules

import android.app.Application
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) :
    ReactNativeHost(application) {
    override fun getPackages(): MutableList<ReactPackage> = host.getPackages()

    override fun getJSMainModuleName(): String = host.getJSMainModuleName()

    /**
     * Expo's wrapper lets Expo modules' host handlers override this value; here the wrapped host
     * always decides.
     */
    override val useDeveloperSupport: Boolean
        get() = host.useDeveloperSupport

    companion object {
        @JvmStatic
        fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
            DefaultReactHost.getDefaultReactHost(context, reactNativeHost)
    }
}
