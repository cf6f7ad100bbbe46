/* Stand-in for Flutter's FlutterInjector and FlutterLoader (the Dart VM is not on the JVM). */
package io.flutter

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    class FlutterLoader {
        fun findAppBundlePath(): String = "flutter_assets"
    }

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}
