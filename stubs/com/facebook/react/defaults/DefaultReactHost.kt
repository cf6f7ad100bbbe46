/* Stand-in for React Native's DefaultReactHost: one ReactHost for the app's ReactNativeHost. */
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

object DefaultReactHost {
    private var reactHost: ReactHost? = null
    private var hostOf: ReactNativeHost? = null

    @JvmStatic
    fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost {
        // Builds again for each new ReactNativeHost; React Native keeps its first ReactHost.
        if (hostOf !== reactNativeHost) {
            reactHost = ReactHost(context, reactNativeHost)
            hostOf = reactNativeHost
        }
        return reactHost!!
    }
}
