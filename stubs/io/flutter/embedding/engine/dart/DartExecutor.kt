/*
 * Stand-in for Flutter's DartExecutor: records the Dart entrypoint it was asked to run and gives
 * the engine's in-memory messenger.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.DartMessenger

class DartExecutor {
    val binaryMessenger = DartMessenger()

    var entrypoint: DartEntrypoint? = null
        private set

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {
        entrypoint = dartEntrypoint
    }

    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)
}
