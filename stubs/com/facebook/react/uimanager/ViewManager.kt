/*
 * Stand-in for React Native's ViewManager, ViewGroupManager and ThemedReactContext. Standing for
 * the JS side, createView makes a view under a React tag and updateProperty calls the
 * @ReactProp setter of that name, passing React Native's default for an unset primitive prop.
 */
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.annotations.ReactProp

abstract class ViewManager<T : View, C> {
    abstract fun getName(): String

    protected abstract fun createViewInstance(context: ThemedReactContext): T

    open fun onDropViewInstance(view: T) {
    }

    @Deprecated("Use the ReadableArray command variant")
    open fun receiveCommand(root: T, commandId: String, args: ReadableArray?) {
    }

    @Deprecated("Exported event constants")
    open fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any>? = null

    fun createView(reactTag: Int, context: ThemedReactContext): T =
        createViewInstance(context).also { it.id = reactTag }

    fun updateProperty(view: T, name: String, value: Any?) {
        // A prop name with no @ReactProp setter makes first throw NoSuchElementException, where
        // React Native skips props that it does not know.
        val setter = javaClass.methods.first { it.getAnnotation(ReactProp::class.java)?.name == name }
        val number = value as? Number
        val argument = when (setter.parameterTypes[1]) {
            // A null value always gives false, 0 or 0.0, unlike React Native, which uses the
            // default declared on that @ReactProp.
            Boolean::class.javaPrimitiveType -> value as? Boolean ?: false
            Int::class.javaPrimitiveType -> number?.toInt() ?: 0
            Float::class.javaPrimitiveType -> number?.toFloat() ?: 0f
            Double::class.javaPrimitiveType -> number?.toDouble() ?: 0.0
            Integer::class.java -> number?.toInt()
            else -> value
        }
        setter.invoke(this, view, argument)
    }
}

abstract class ViewGroupManager<T : ViewGroup> : ViewManager<T, Any>()

class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ReactContext(base) {
    override var currentActivity: android.app.Activity?
        get() = reactApplicationContext.currentActivity
        set(value) {
            reactApplicationContext.currentActivity = value
        }
}
