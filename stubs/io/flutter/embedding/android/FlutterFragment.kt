/*
 * Stand-in for Flutter's FlutterFragment: shows a FlutterView bound to an engine taken from
 * FlutterEngineCache; building one for an id with no cached engine fails.
 */
package io.flutter.embedding.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.flutter.embedding.engine.FlutterEngineCache

open class FlutterFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val engine = cachedEngine(args.getString(ARG_CACHED_ENGINE_ID)!!)
        val renderMode = RenderMode.valueOf(args.getString(ARG_RENDER_MODE)!!)
        return FlutterView(requireContext(), renderMode).apply { attachToFlutterEngine(engine) }
    }

    class CachedEngineFragmentBuilder(private val engineId: String) {
        private var renderMode = RenderMode.surface

        fun renderMode(renderMode: RenderMode): CachedEngineFragmentBuilder = apply { this.renderMode = renderMode }

        @Suppress("UNCHECKED_CAST")
        fun <T : FlutterFragment> build(): T {
            // This fails at build time, whereas Flutter's builder only stores the id, and the
            // missing engine throws later, when the fragment attaches.
            cachedEngine(engineId)
            return FlutterFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CACHED_ENGINE_ID, engineId)
                    putString(ARG_RENDER_MODE, renderMode.name)
                }
            } as T
        }
    }

    companion object {
        private const val ARG_CACHED_ENGINE_ID = "cached_engine_id"
        private const val ARG_RENDER_MODE = "flutterview_render_mode"

        private fun cachedEngine(engineId: String) = FlutterEngineCache.getInstance().get(engineId)
            ?: throw IllegalStateException("The requested cached FlutterEngine did not exist in the FlutterEngineCache: '$engineId'")

        @JvmStatic
        fun withCachedEngine(engineId: String): CachedEngineFragmentBuilder = CachedEngineFragmentBuilder(engineId)
    }
}
