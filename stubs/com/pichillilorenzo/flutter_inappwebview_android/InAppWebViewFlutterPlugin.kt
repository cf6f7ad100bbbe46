/*
 * Stand-in for flutter_inappwebview_android's plugin and its headless web views. The Dart side
 * adds a HeadlessInAppWebView to webViews under its id; its platform view is the InAppWebView
 * itself, which takes the size it is measured and laid out at, as a WebView's renderer does (the
 * JVM has none).
 */
package com.pichillilorenzo.flutter_inappwebview_android

import android.content.Context
import android.view.View
import android.webkit.WebView
import io.flutter.embedding.engine.plugins.FlutterPlugin

class InAppWebViewFlutterPlugin : FlutterPlugin {
    var headlessInAppWebViewManager: HeadlessInAppWebViewManager? = HeadlessInAppWebViewManager()
}

class HeadlessInAppWebViewManager {
    val webViews = mutableMapOf<String, HeadlessInAppWebView>()
}

class HeadlessInAppWebView(val id: String, val flutterWebView: FlutterWebView?)

class FlutterWebView(val webView: InAppWebView?) {
    val view: View?
        get() = webView
}

class InAppWebView(context: Context) : WebView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            getDefaultSize(suggestedMinimumHeight, heightMeasureSpec),
        )
    }

    override fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        PrivateAccess().super_setFrame(left, top, right, bottom)
}
