/*
 * Stand-in for Flutter's FlutterActivity: shows a FlutterView bound to the cached engine named in
 * its intent.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngineCache

open class FlutterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngineCache.getInstance().get(intent.getStringExtra(EXTRA_CACHED_ENGINE_ID)!!)
        // An id with no cached engine leaves the view unattached here; Flutter's FlutterActivity
        // throws IllegalStateException instead.
        setContentView(FlutterView(this).apply { engine?.let(::attachToFlutterEngine) })
    }

    class CachedEngineIntentBuilder(private val engineId: String) {
        fun build(context: Context): Intent =
            Intent(context, FlutterActivity::class.java).putExtra(EXTRA_CACHED_ENGINE_ID, engineId)
    }

    companion object {
        const val EXTRA_CACHED_ENGINE_ID = "cached_engine_id"

        @JvmStatic
        fun withCachedEngine(engineId: String): CachedEngineIntentBuilder = CachedEngineIntentBuilder(engineId)
    }
}
