/*
 * Declares a React Native module registered under the name FlutterTradeAccountChannel that defines
 * no methods of its own.
 */
package com.saharacrm

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class FlutterTradeAccountChannelModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "FlutterTradeAccountChannel"
}
