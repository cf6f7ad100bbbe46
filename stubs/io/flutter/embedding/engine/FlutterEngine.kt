/*
 * Stand-in for Flutter's FlutterEngine and FlutterEngineCache (no Dart VM or renderer on the
 * JVM). Plugins are registered at construction, as Flutter's generated registrant does.
 */
package io.flutter.embedding.engine

import android.content.Context
import com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.ActivityControlSurface
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.embedding.engine.systemchannels.LifecycleChannel

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val renderer = FlutterRenderer()
    val lifecycleChannel = LifecycleChannel()
    val activityControlSurface = ActivityControlSurface()
    val plugins = PluginRegistry()

    /**
     * Only the web view plugin is registered and the context goes unused; Flutter's engine
     * registers every plugin through GeneratedPluginRegistrant.
     */
    init {
        plugins.add(InAppWebViewFlutterPlugin())
    }
}

class FlutterEngineCache private constructor() {
    private val engines = mutableMapOf<String, FlutterEngine>()

    fun get(engineId: String): FlutterEngine? = engines[engineId]

    fun put(engineId: String, engine: FlutterEngine) {
        engines[engineId] = engine
    }

    fun remove(engineId: String) {
        engines.remove(engineId)
    }

    companion object {
        private val instance = FlutterEngineCache()

        @JvmStatic
        fun getInstance(): FlutterEngineCache = instance
    }
}
