/*
 * Exposes to React Native a module named "BuildConfig" whose one method always resolves its
 * promise with the same fixed string.
 */
package com.quaroren.crm.bridge.buildConfig

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class BuildConfigModule : ReactContextBaseJavaModule() {
    override fun getName(): String {
        return "BuildConfig"
    }

    @ReactMethod
    fun getPackageDistributionChannel(promise: Promise) {
        promise.resolve("3")
    }
}
