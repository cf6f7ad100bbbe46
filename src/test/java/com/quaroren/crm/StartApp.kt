package com.quaroren.crm

import android.os.Looper
import com.quaroren.crm.bridge.SharedManager
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does on the Android host here (Robolectric): MainApplication, then
 * MainActivity from the manifest, and prints what came up. No test: surefire's default includes
 * leave it out of `mvn -B test`; README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        for (module in SharedManager.modules.values) {
            val entrypoint = FlutterEngineCache.getInstance().get(module.getChannelName())?.dartExecutor?.entrypoint
            println("Flutter engine: ${module.getChannelName()} -> ${entrypoint?.dartEntrypointFunctionName}")
        }
        val reactContext = MainApplication.instance!!.reactHost.currentReactContext!!
        println("React Native modules: ${reactContext.nativeModules.joinToString { it.getName() }}")
        println("React Native view managers: ${reactContext.viewManagers.joinToString { it.getName() }}")
        println("MainActivity: ${activity.lifecycle.currentState}")
    }
}
