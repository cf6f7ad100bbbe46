/*
 * Stand-in for flutter_inappwebview_android's plugin and its headless web views. The Dart side
 * adds a HeadlessInAppWebView to webViews under its id; its platform view is the WebView itself.
 */
package com.pichillilorenzo.flutter_inappwebview_android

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

class FlutterWebView(val webView: WebView?) {
    val view: View?
        get() = webView
}
