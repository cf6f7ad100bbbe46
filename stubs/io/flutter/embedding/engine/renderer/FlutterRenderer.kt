/* Stand-in for Flutter's FlutterRenderer: keeps the last viewport metrics it was given. */
package io.flutter.embedding.engine.renderer

class FlutterRenderer {
    var viewportMetrics: ViewportMetrics? = null
        private set

    /**
     * Stores any metrics, where Flutter's renderer skips invalid ones and passes the rest to the
     * engine.
     */
    fun setViewportMetrics(metrics: ViewportMetrics) {
        viewportMetrics = metrics
    }

    class ViewportMetrics {
        var devicePixelRatio = 1.0f
        var width = 0
        var height = 0
        var viewPaddingTop = 0
        var viewPaddingRight = 0
        var viewPaddingBottom = 0
        var viewPaddingLeft = 0
        var viewInsetTop = 0
        var viewInsetRight = 0
        var viewInsetBottom = 0
        var viewInsetLeft = 0
    }
}
