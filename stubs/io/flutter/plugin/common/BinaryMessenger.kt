/*
 * Stand-in for Flutter's BinaryMessenger. DartMessenger is the engine's in-memory messenger and
 * stands for the Dart side: callAndroid calls the Android handler of a channel and keeps its
 * reply; setDartHandler answers Android's invokeMethod on a channel, and with none set the reply
 * is notImplemented, as in Flutter.
 */
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun invokeDart(channel: String, call: MethodCall, callback: MethodChannel.Result?)
}

class DartMessenger : BinaryMessenger {
    private val androidHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) androidHandlers.remove(channel) else androidHandlers[channel] = handler
    }

    override fun invokeDart(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        val handler = dartHandlers[channel]
        if (handler == null) callback?.notImplemented() else handler.onMethodCall(call, callback ?: Reply())
    }

    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    fun callAndroid(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = androidHandlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** A reply as Dart receives it: "success", "error" or "notImplemented", or null while pending. */
    class Reply : MethodChannel.Result {
        var kind: String? = null
        var value: Any? = null
        var errorCode: String? = null

        override fun success(result: Any?) {
            kind = "success"
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            kind = "error"
            this.errorCode = errorCode
            value = errorMessage
        }

        override fun notImplemented() {
            kind = "notImplemented"
        }
    }
}
