/*
 * Stand-in for React Native's bridge types that the app's modules use (NativeModule, Promise,
 * ReactMethod, ReactContextBaseJavaModule, JavaScriptModule).
 */
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String
}

interface JavaScriptModule

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)

    fun reject(code: String, message: String?, throwable: Throwable?)
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext?) : NativeModule {
    constructor() : this(null)

    val reactApplicationContext: ReactApplicationContext
        get() = checkNotNull(context) { "Module ${getName()} was built without a ReactApplicationContext" }
}
