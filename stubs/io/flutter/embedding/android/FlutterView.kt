/*
 * Stand-in for Flutter's FlutterView and RenderMode: a view bound to an engine, drawing nothing
 * (no renderer on the JVM).
 */
package io.flutter.embedding.android

import android.content.Context
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

enum class RenderMode { surface, texture, image }

class FlutterView(context: Context, val renderMode: RenderMode = RenderMode.surface) : FrameLayout(context) {
    var attachedFlutterEngine: FlutterEngine? = null
        private set

    fun attachToFlutterEngine(flutterEngine: FlutterEngine) {
        attachedFlutterEngine = flutterEngine
    }
}
