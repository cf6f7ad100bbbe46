/*
 * Connects a Flutter method channel to a React Native host view in both directions. Keyboard
 * height changes go to Flutter as a "prop" call carrying keyboardHeight in dp. On API 30 and above
 * the heights come from KeyboardHeightBridge; on older devices they come from a global layout
 * listener. Incoming Flutter calls other than start and stop become React Native events aimed at
 * the stored FrameLayout's id. setMethodHandler must run first, because it stores the ReactContext
 * and FrameLayout that the listeners, the handlers and event forwarding all read;
 * clearMethodHandler detaches incoming calls and stops listening.
 */
package com.quaroren.crm.bridge.base

import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.fragment.app.FragmentActivity

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.quaroren.crm.MainApplication
import com.quaroren.crm.logging.ExternalLogWriter

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import kotlin.math.abs

/**
 * BaseChannel - 基础通道类
 */
class BaseChannel(messenger: BinaryMessenger, private val name: String) : MethodChannel(messenger, name) {
    /**
     * Set only on the pre-R path, so that the same listener object can later be removed from the
     * content view's ViewTreeObserver.
     */
    private var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Last keyboard height in pixels sent by either listener path; a notification goes out only
     * when this changes. Stopping resets it to 0, so after a restart a first reading of 0 is not
     * sent.
     */
    private var lastKeyboardHeight = 0
    /**
     * Separate dedupe state for publishKeyboardHeightDp. The -1.0 start value lets a first 0.0
     * through, because |0.0 - (-1.0)| = 1.0 is not below 0.5.
     */
    private var lastPublishedKeyboardHeightDp: Double = -1.0
    private var currentReactContext: ReactContext? = null
    private var currentFrameLayout: FrameLayout? = null
    /**
     * Lets a repeated start or stop return true without attaching or detaching anything again.
     */
    private var isKeyboardListenerActive = false
    /**
     * Held as one val so that the same function instance is passed to addHeightListener and
     * removeHeightListener. The dp value is turned into pixels only for the comparison, and the
     * original dp value is what gets sent. For example, 300.4 dp at density 2.75 gives 826.1,
     * truncated to 826 px. Changes smaller than one pixel are dropped, and without a context the
     * density falls back to 1.
     */
    private val animatedKeyboardHeightListener: (Double) -> Unit = { heightDp ->
        val ctx = currentReactContext
        val density = ctx?.resources?.displayMetrics?.density ?: 1f
        val kbPx = (heightDp * density).toInt()
        if (lastKeyboardHeight != kbPx) {
            lastKeyboardHeight = kbPx
            KbLog.d("[kb-src=bridge] animatedKeyboardHeight=$heightDp")
            notifyKeyboardHeightChanged(heightDp)
        }
    }

    fun getName(): String = name
    companion object {
        /**
         * Flutter method names handled here; any other method name is forwarded to React Native as
         * an event.
         */
        const val METHOD_NAME_START_KEYBOARD_LISTENER = "startKeyboardListener"
        const val METHOD_NAME_STOP_KEYBOARD_LISTENER = "stopKeyboardListener"
    }

    /**
     * 更新Props
     */
    fun setProp(data: Any) {
        // Passes no promise, so callMethod uses the plain invokeMethod and Flutter's reply is
        // never observed.
        callMethod("prop", data, null)
    }

    /**
     * 启动键盘监听器
     */
    private fun startKeyboardListener(reactContext: ReactContext): Boolean {
        // Returns true when the listener is already active or has just been attached. Returns
        // false when the activity is not a FragmentActivity, is finishing or destroyed, or has no
        // window or content view. Exceptions are logged and also give false.
        return try {
            if (isKeyboardListenerActive) {
                KbLog.d("[probe] startKeyboardListener already-active channel=$name")
                return true
            }
            val activity = reactContext.currentActivity as? FragmentActivity ?: return false
            if (activity.isFinishing || activity.isDestroyed) {
                KbLog.w("[probe] startKeyboardListener activity-invalid channel=$name")
                return false
            }

            // On API 30 and above, heights arrive through the decor view callback and
            // animatedKeyboardHeightListener; no layout listener is attached on this path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val decorView = activity.window?.decorView ?: return false
                KeyboardHeightBridge.ensureDecorCallback(decorView)
                KeyboardHeightBridge.addHeightListener(animatedKeyboardHeightListener)
                isKeyboardListenerActive = true
                KbLog.d("[probe] startKeyboardListener success(bridge) channel=$name sdk=${Build.VERSION.SDK_INT}")
                return true
            }

            val window = activity.window
            if (window == null) {
                Log.w("BaseChannel", "startKeyboardListener: Window is null")
                return false
            }
            val rootView = window.decorView.findViewById<View>(android.R.id.content)

            if (rootView == null) {
                Log.w("BaseChannel", "startKeyboardListener: RootView is null")
                return false
            }

            // The content view that was just found is passed in so that attach does not look it up
            // a second time.
            attachGlobalLayoutListener(reactContext, activity, rootView)
            isKeyboardListenerActive = true
            KbLog.d("[probe] startKeyboardListener success(globalLayout) channel=$name")
            true

        } catch (e: Exception) {
            KbLog.e("[probe] startKeyboardListener failed: ${e.message}", e)
            ExternalLogWriter.error(MainApplication.getApplicationContext(), "BaseChannel", "启动键盘监听器失败", e)
            false
        }
    }

    /**
     * rootView is optional and falls back to the activity's content view. The method returns
     * without attaching anything when there is no window or no content view.
     */
    private fun attachGlobalLayoutListener(reactContext: ReactContext, activity: FragmentActivity, rootView: View? = null) {
        val window = activity.window ?: return
        val targetRootView = rootView ?: window.decorView.findViewById<View>(android.R.id.content) ?: return

        // 清除之前的监听器
        keyboardLayoutListener?.let { listener ->
            try {
                // Removing the old listener first keeps repeated calls from stacking layout
                // listeners on the same view.
                targetRootView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            } catch (e: Exception) {
                // 忽略移除失败
            }
        }

        // Runs on every global layout pass, so it measures and then sends only when the pixel
        // height has actually changed.
        keyboardLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            try {
                val currentActivity = reactContext.currentActivity as? FragmentActivity
                // Layout passes can arrive while the activity is going away; nothing is measured
                // or sent then.
                if (currentActivity == null || currentActivity.isFinishing || currentActivity.isDestroyed) {
                    return@OnGlobalLayoutListener
                }

                val visibleRect = Rect()
                targetRootView.getWindowVisibleDisplayFrame(visibleRect)
                // Everything below the visible frame counts as keyboard. For example, a root
                // height of 2400 and a visible bottom of 1580 give 820 px, which is about 298.2 dp
                // at density 2.75.
                val kbPx = targetRootView.rootView.height - visibleRect.bottom

                if (lastKeyboardHeight != kbPx) {
                    lastKeyboardHeight = kbPx
                    val heightDp = kbPx / reactContext.resources.displayMetrics.density
                    Log.d("BaseChannel", "键盘高度变化: ${heightDp}dp")
                    notifyKeyboardHeightChanged(heightDp.toDouble())
                }
            } catch (e: Exception) {
                Log.e("BaseChannel", "Error in keyboard layout listener", e)
            }
        }

        targetRootView.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
    }

    /**
     * 移除键盘监听器
     */
    private fun detachGlobalLayoutListener(reactContext: ReactContext) {
        // When the activity is gone, the reference is dropped without calling
        // removeOnGlobalLayoutListener.
        val activity = reactContext.currentActivity as? FragmentActivity
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            keyboardLayoutListener = null
            return
        }

        val rootView = activity.window?.decorView?.findViewById<View>(android.R.id.content)
        if (rootView != null) {
            keyboardLayoutListener?.let { listener ->
                try {
                    rootView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
                } catch (e: Exception) {
                    Log.w("BaseChannel", "移除键盘监听器失败: ${e.message}")
                }
            }
        }
        keyboardLayoutListener = null
    }

    /**
     * 停止键盘监听器
     */
    private fun stopKeyboardListener(reactContext: ReactContext): Boolean {
        // Uses the same SDK test as startKeyboardListener to choose which path to undo. Returns
        // true when nothing is running, and false only when an exception occurs.
        return try {
            if (!isKeyboardListenerActive) {
                Log.d("BaseChannel", "键盘监听器未运行")
                return true
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                KeyboardHeightBridge.removeHeightListener(animatedKeyboardHeightListener)
            } else {
                detachGlobalLayoutListener(reactContext)
            }
            isKeyboardListenerActive = false
            // Both dedupe values are reset so that the first height after the next start is sent
            // again.
            lastKeyboardHeight = 0
            lastPublishedKeyboardHeightDp = -1.0

            Log.d("BaseChannel", "键盘监听器停止成功")
            true

        } catch (e: Exception) {
            Log.e("BaseChannel", "停止键盘监听器失败: ${e.message}", e)
            ExternalLogWriter.error(MainApplication.getApplicationContext(), "BaseChannel", "停止键盘监听器失败", e)
            false
        }
    }

    /**
     * 通知Flutter键盘高度变化
     */
    private fun notifyKeyboardHeightChanged(keyboardHeight: Double) {
        try {
            // Exceptions are logged and swallowed here so that the listener callbacks never throw.
            setProp(mapOf("keyboardHeight" to keyboardHeight))
        } catch (e: Exception) {
            Log.e("BaseChannel", "通知Flutter键盘高度变化失败: ${e.message}")
            ExternalLogWriter.error(MainApplication.getApplicationContext(), "BaseChannel", "通知Flutter键盘高度变化失败", e)
        }
    }

    /**
     * With a promise, Flutter's reply is mapped onto it. Null, Boolean, String, Number and List
     * results are resolved as they are, while a Map result is first converted to a native map.
     * Without a promise the reply is ignored.
     */
    fun callMethod(method: String, data: Any, promise: Promise?) {
        if (promise != null) {
            invokeMethod(method, data, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    when (result) {
                        null -> promise.resolve(null)
                        is Boolean -> promise.resolve(result)
                        is String -> promise.resolve(result)
                        is Number -> promise.resolve(result)
                        is Map<*, *> -> {
                            // 尝试转换为 WritableMap
                            try {
                                // The cast is unchecked. If makeNativeMap throws, for example
                                // because of key or value types it cannot take, the catch resolves
                                // the raw map instead.
                                @Suppress("UNCHECKED_CAST")
                                val map = result as Map<String, Any?>
                                val writableMap = Arguments.makeNativeMap(map)
                                promise.resolve(writableMap)
                            } catch (e: Exception) {
                                // 如果转换失败，直接返回 Map
                                promise.resolve(result)
                            }
                        }
                        is List<*> -> promise.resolve(result)
                        else -> promise.resolve(result)
                    }
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    // A Throwable in errorDetails is forwarded as the cause. Any other details,
                    // or null, give a rejection with no cause.
                    promise.reject(errorCode, errorMessage, errorDetails as? Throwable)
                }

                override fun notImplemented() {
                    // Always rejects with the fixed code NOT_IMPLEMENTED and no cause.
                    promise.reject("NOT_IMPLEMENTED", "Method not implemented", null as Throwable?)
                }
            })
        } else {
            invokeMethod(method, data)
        }
    }

    /**
     * Entry point for heights from a source outside the two listeners. It drops changes under 0.5
     * dp: from 300.0, a new 300.3 is dropped and 300.6 is sent. It does not read or update
     * lastKeyboardHeight, so the two dedupe paths are independent of each other.
     */
    fun publishKeyboardHeightDp(heightDp: Double) {
        if (abs(heightDp - lastPublishedKeyboardHeightDp) < 0.5) {
            return
        }
        lastPublishedKeyboardHeightDp = heightDp
        KbLog.d("[kb-src=viewport] publishKeyboardHeightDp=$heightDp")
        notifyKeyboardHeightChanged(heightDp)
    }

    /**
     * 设置方法处理器
     */
    fun setMethodHandler(reactContext: ReactContext, frameLayout: FrameLayout) {
        Log.d("BaseChannel", "setMethodHandler: channel=$name frameLayout.id=${frameLayout.id} hasParent=${frameLayout.parent != null}")

        // 保存引用
        this.currentReactContext = reactContext
        // These stored references are read by the density lookup, the start and stop handlers, and
        // event forwarding. A later call replaces them.
        this.currentFrameLayout = frameLayout

        // The window is read only for the log line below.
        val window = reactContext.currentActivity?.window
        KbLog.d(
            "[probe] setMethodHandler channel=$name " +
                "device=${Build.MANUFACTURER}/${Build.MODEL} sdk=${Build.VERSION.SDK_INT} release=${Build.VERSION.RELEASE} " +
                "softInputMode=${window?.attributes?.softInputMode} debug=false"
        )

        // 设置方法调用处理器
        registerMethodCallHandler()
        // The listener starts automatically only on API 30 and above. On older devices it starts
        // when Flutter sends startKeyboardListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startKeyboardListener(reactContext)
        }
    }

    fun registerMethodCallHandler() {
        Log.d("BaseChannel", "registerMethodCallHandler 被调用，通道名: $name")
        // Replaces any handler set earlier on this channel. Each branch answers the call exactly
        // once.
        setMethodCallHandler { call, result ->
            Log.d("BaseChannel", "收到方法调用: ${call.method}, 参数: ${call.arguments}")

            when (call.method) {
                // Replies with the Boolean from startKeyboardListener, or with false when no
                // ReactContext has been stored.
                METHOD_NAME_START_KEYBOARD_LISTENER -> {
                    Log.d("BaseChannel", "处理 startKeyboardListener")
                    val rc = currentReactContext
                    if (rc != null) {
                        val success = startKeyboardListener(rc)
                        result.success(success)
                    } else {
                        Log.w("BaseChannel", "ReactContext为null，无法启动键盘监听器")
                        result.success(false)
                    }
                }

                METHOD_NAME_STOP_KEYBOARD_LISTENER -> {
                    Log.d("BaseChannel", "处理 stopKeyboardListener")
                    val rc = currentReactContext
                    if (rc != null) {
                        val success = stopKeyboardListener(rc)
                        result.success(success)
                    } else {
                        Log.w("BaseChannel", "ReactContext为null，无法停止键盘监听器")
                        result.success(false)
                    }
                }

                else -> {
                    Log.d("BaseChannel", "处理其他方法调用: ${call.method}")
                    // 将调用通过RCTEventEmitter转发给React Native
                    val writableMap: WritableMap = try {
                        val arguments = call.arguments
                        when (arguments) {
                            is Map<*, *> -> {
                                val stringKeyMap = mutableMapOf<String, Any?>()
                                for ((key, value) in arguments) {
                                    val keyString = key?.toString()
                                    if (keyString != null) {
                                        stringKeyMap[keyString] = value
                                    } else {
                                        Log.w("BaseChannel", "跳过null key，value: $value")
                                    }
                                }
                                try {
                                    Arguments.makeNativeMap(stringKeyMap)
                                } catch (e: Exception) {
                                    Log.e("BaseChannel", "makeNativeMap失败: ${e.message}, 使用空Map", e)
                                    Arguments.createMap()
                                }
                            }
                            null -> {
                                Log.d("BaseChannel", "参数为null，创建空Map")
                                Arguments.createMap()
                            }
                            else -> {
                                Log.w("BaseChannel", "参数不是Map类型: ${arguments.javaClass.simpleName}")
                                Arguments.createMap()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("BaseChannel", "Error creating event map", e)
                        Arguments.createMap()
                    }

                    val rc = currentReactContext
                    if (rc != null) {
                        val fl = currentFrameLayout
                        if (fl != null) {
                            // 使用 runOnUiQueueThread 确保在正确的线程中执行
                            rc.runOnUiQueueThread {
                                try {
                                    Log.d("BaseChannel", "Running on UI queue thread for method: ${call.method}")
                                    // 检查 FrameLayout 是否还在视图层级中
                                    if (fl.parent == null) {
                                        Log.w("BaseChannel", "setMethodHandler: frameLayout parent removed during execution, ignoring: ${call.method}")
                                    } else {
                                        val eventEmitter = try {
                                            rc.getJSModule(RCTEventEmitter::class.java)
                                        } catch (e: Exception) {
                                            Log.e("BaseChannel", "Error getting RCTEventEmitter", e)
                                            null
                                        }

                                        if (eventEmitter != null) {
                                            Log.d("BaseChannel", "Calling receiveEvent: id=${fl.id}, method=${call.method}")
                                            try {
                                                eventEmitter.receiveEvent(fl.id, call.method, writableMap)
                                                Log.d("BaseChannel", "receiveEvent successful for method: ${call.method}")
                                            } catch (e: Exception) {
                                                Log.e("BaseChannel", "Error in receiveEvent", e)
                                            }
                                        } else {
                                            Log.e("BaseChannel", "setMethodHandler: RCTEventEmitter is null")
                                        }
                                    }
                                } catch (e: Exception) {
                                    Log.e("BaseChannel", "setMethodHandler: Error in runOnUiQueueThread", e)
                                    ExternalLogWriter.error(MainApplication.getApplicationContext(), "BaseChannel", "runOnUiQueueThread异常", e)
                                }
                            }
                        } else {
                            Log.w("BaseChannel", "FrameLayout为null，无法发送事件: ${call.method}")
                        }
                    } else {
                        Log.w("BaseChannel", "ReactContext为null，无法发送事件: ${call.method}")
                    }
                    // Flutter gets true at once, before the queued event is delivered and whether
                    // or not it is sent at all.
                    result.success(true)
                }
            }
        }
    }

    /**
     * 清理方法处理器
     */
    fun clearMethodHandler() {
        // currentReactContext and currentFrameLayout are kept; any error is only logged.
        try {
            Log.d("BaseChannel", "clearMethodHandler called")
            // Incoming calls are detached and a running keyboard listener is stopped; the next
            // setMethodHandler starts it again.
            setMethodCallHandler(null)
            // Stops the listener through the stored context; nothing is stopped when
            // setMethodHandler was never called.
            currentReactContext?.let { stopKeyboardListener(it) }
        } catch (e: Exception) {
            Log.e("BaseChannel", "clearMethodHandler error", e)
        }
    }
}
