/* Stand-in for Flutter's LifecycleChannel: keeps the last app lifecycle state sent to Dart. */
package io.flutter.embedding.engine.systemchannels

class LifecycleChannel {
    var lastState: String? = null
        private set

    fun appIsDetached() {
        lastState = "AppLifecycleState.detached"
    }
}
