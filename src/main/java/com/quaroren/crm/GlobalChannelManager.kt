/*
 * Exposes native Android features to Flutter over one named method channel and lets native code
 * push calls back to Dart. initialize must run for each FlutterEngine; it registers a handler that
 * dispatches on the method name, and it stores the channel in a shared set that sendDataToFlutter
 * broadcasts to and destroy empties. setActivity must be called before the handlers that need a
 * window (soft input, dialogs, exit, live status-bar height) can succeed. The activity is held
 * weakly, and those handlers answer false or an error once it is gone. System info is a copy of
 * MainApplication.SYSTEM_INFO with a live status-bar height laid over it.
 */
package com.quaroren.crm

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin
import com.quaroren.crm.bridge.base.KbLog
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

/**
 * Singleton holding process-wide state; every engine that calls initialize shares these fields.
 */
object GlobalChannelManager {
    private const val GLOBAL_CHANNEL_NAME = "flutterModuleRn.globalChannel"

    /**
     * Method names Dart sends on the channel, public so other code can refer to them.
     */
    const val METHOD_NAME_SET_SOFT_INPUT_MODE = "SET_SOFT_INPUT_MODE"
    const val METHOD_NAME_GET_SYSTEM_INFO = "GET_SYSTEM_INFO"
    const val METHOD_NAME_GET_ANDROID_BIOMETRY_TYPE = "GET_ANDROID_BIOMETRY_TYPE"
    const val METHOD_NAME_OPEN_GOOGLE_PLAY_URL = "OPEN_GOOGLE_PLAY_URL"
    private const val GOOGLE_PLAY_PACKAGE = "com.android.vending"

    /**
     * Set by initialize and cleared by destroy; sendDataToFlutter refuses to send while it is
     * false.
     */
    private var isInitialized: Boolean = false

    /**
     * One channel per initialize call; sendDataToFlutter iterates all of them, so each registered
     * engine gets the call.
     */
    private val globalChannels = mutableSetOf<MethodChannel>()

    /**
     * Held weakly so this singleton never keeps a finished Activity alive; every reader must
     * handle get() returning null.
     */
    private var currentActivity: WeakReference<Activity>? = null

    /**
     * Replaces any earlier activity, so only the most recently set one is used.
     */
    fun setActivity(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    /**
     * 复制 [MainApplication.SYSTEM_INFO] 中的系统信息。
     * SYSTEM_STATUS_BAR_HEIGHT 从当前 [currentActivity] 窗口实时读取（读取成功时覆盖）。
     */
    private fun getAllSystemInfo(): MutableMap<String?, Any?> {
        // The LinkedHashMap constructor copies the entries, so the put below changes only this
        // result and not the shared map. Insertion order is kept, and overwriting an existing key
        // keeps its original position.
        val allInfo = LinkedHashMap<String?, Any?>(MainApplication.SYSTEM_INFO)
        val realtimeTopDp = readCurrentStatusBarHeightDp()
        // A 0.0 reading means no usable live value, so whatever height SYSTEM_INFO already held is
        // sent unchanged.
        if (realtimeTopDp > 0.0) {
            allInfo.put("SYSTEM_STATUS_BAR_HEIGHT", realtimeTopDp)
        }

        Log.d(
            "GlobalChannelManager",
            "获取所有系统信息，数量: " + allInfo.size
        )

        // Debug dump of every entry with its runtime type, showing what the codec will receive.
        for (entry in allInfo.entries) {
            Log.d(
                "GlobalChannelManager",
                "SYSTEM_INFO[" + entry.key + "] = " + entry.value + " (类型: " + entry.value?.javaClass?.simpleName + ")"
            )
        }

        val statusBarHeightValue = allInfo["SYSTEM_STATUS_BAR_HEIGHT"]
        Log.d(
            "GlobalChannelManager",
            "状态栏高度值: " + statusBarHeightValue + ", 类型: " + statusBarHeightValue?.javaClass?.simpleName
        )

        return allInfo

    }

    /** 读取当前 Activity 的状态栏高度，单位为逻辑像素 (px / density)。 */
    private fun readCurrentStatusBarHeightDp(): Double {
        // Every path that cannot measure returns 0.0, which getAllSystemInfo treats as "keep the
        // stored value".
        val activity = currentActivity?.get() ?: return 0.0
        if (activity.isFinishing || activity.isDestroyed) {
            return 0.0
        }
        val density = activity.resources.displayMetrics.density
        // Guards the final division, where a zero density would give infinity.
        if (density <= 0f) {
            return 0.0
        }
        // From API 30 the top inset covers system bars and display cutout while ignoring
        // visibility, so a hidden status bar still reports its height. Older versions use the
        // deprecated system-window inset, which is 0 when no insets are available.
        val topPx: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insets = activity.window?.decorView?.rootWindowInsets?.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            insets?.top ?: 0
        } else {
            @Suppress("DEPRECATION")
            activity.window?.decorView?.rootWindowInsets?.systemWindowInsetTop ?: 0
        }
        // When the window reports no inset, MainApplication's own measure is used; if that is also
        // non-positive, the function returns 0.0.
        val statusBarTopPx = when {
            topPx > 0 -> topPx
            else -> {
                val fallbackPx = MainApplication.getStatusBarHeightPx(activity)
                if (fallbackPx <= 0) return 0.0
                fallbackPx
            }
        }
        // Converts pixels to logical pixels; for example, 96 px at density 3.0 gives 32.0.
        return statusBarTopPx.toDouble() / density
    }

    private fun readAndroidBiometryType(): String {
        // Without an application context the answer is "none", the same as on a device with no
        // sensor.
        val context = MainApplication.getApplicationContext() ?: return "none"
        val packageManager = context.packageManager
        // Fingerprint is checked first, so a device reporting both features returns "finger".
        // FEATURE_FACE exists only from API 29, hence the version check.
        return when {
            packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) -> "finger"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                packageManager.hasSystemFeature(PackageManager.FEATURE_FACE) -> "face"
            else -> "none"
        }
    }

    fun initialize(flutterEngine: FlutterEngine) {
        // Each call creates a new channel on this engine's messenger and adds it to the set, even
        // when the same engine is initialized twice.
        val globalChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, GLOBAL_CHANNEL_NAME)
        // Every branch replies through result exactly once. The UI-thread branches reply later,
        // from inside their posted block or from a dialog callback.
        globalChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "CHECK_IS_HAEMONY_OS" -> {
                    result.success(isHarmonyOS())
                }

                // 接收 Flutter 发来的数据
                "sendDataToAndroid" -> {
                    // The arguments are only logged, and the reply is a fixed acknowledgement
                    // string.
                    val message = call.arguments
                    Log.d("GlobalChannelManager", "接收到 Flutter 全局数据: $message")
                    result.success("Android 已接收全局数据")
                }

                // 根据 Flutter 需要，获取 Android 端的系统信息和状态码
                METHOD_NAME_GET_SYSTEM_INFO -> {
                    // The Map goes to Dart through the standard codec, so its values must be
                    // codec-supported types.
                    val systemInfo = getAllSystemInfo()
                    Log.d(
                        "GlobalChannelManager",
                        "处理 GET_SYSTEM_INFO，返回完整 Map，Map大小: " + systemInfo.size
                    )
                    val statusBarValue = systemInfo["SYSTEM_STATUS_BAR_HEIGHT"]
                    Log.d(
                        "GlobalChannelManager",
                        "返回前的状态栏高度: " + statusBarValue + " (类型: " + statusBarValue?.javaClass?.simpleName + ")"
                    )
                    result.success(systemInfo)
                    Log.d("GlobalChannelManager", "已调用 result.success，数据已发送")
                }

                METHOD_NAME_SET_SOFT_INPUT_MODE -> {
                    // Anything other than a Boolean, including null, is answered with false rather
                    // than an error.
                    val adjustResize = call.arguments as? Boolean
                    if (adjustResize == null) {
                        // 参数不是 Boolean 时直接返回 false
                        result.success(false)
                        return@setMethodCallHandler
                    }

                    val activity = currentActivity?.get()
                    if (activity != null) {
                        // Window changes must happen on the UI thread, so the reply is sent from
                        // inside the posted block after the mode is applied.
                        activity.runOnUiThread {
                            val mode = if (adjustResize) {
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            } else {
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                            }
                            KbLog.d("[soft-input] setSoftInputMode request adjustResize=$adjustResize mode=$mode t=${android.os.SystemClock.uptimeMillis()}")
                            activity.window.setSoftInputMode(mode)
                            // Force window update
                            val attrs = activity.window.attributes
                            activity.window.attributes = attrs
                            KbLog.d("[soft-input] setAttributes done adjustResize=$adjustResize t=${android.os.SystemClock.uptimeMillis()}")
                            Log.d("GlobalChannelManager", "setSoftInputMode success: $adjustResize")
                            result.success(true)
                        }
                    } else {
                        Log.e("GlobalChannelManager", "setSoftInputMode failed: Activity is null")
                        result.success(false)
                    }
                }


                "SHOW_NATIVE_ALERT" -> {
                    // Unchecked cast; each field is then read with as? String, and a missing or
                    // wrongly typed field falls back to its default text.
                    val arguments = call.arguments as? Map<String, Any>
                    val title = arguments?.get("title") as? String ?: "提示"
                    val message = arguments?.get("message") as? String ?: ""
                    val confirmText = arguments?.get("confirmText") as? String ?: "确认"
                    val cancelText = arguments?.get("cancelText") as? String ?: "取消"

                    val activity = currentActivity?.get()
                    if (activity != null) {
                        activity.runOnUiThread {
                            val builder = AlertDialog.Builder(activity)
                            builder.setTitle(title)
                            builder.setMessage(message)

                            // Dart receives "confirm" or "cancel". A back press or outside touch
                            // fires the cancel listener, so the call is answered whichever way the
                            // dialog closes.
                            builder.setPositiveButton(confirmText) { _, _ ->
                                result.success("confirm")
                            }

                            builder.setNegativeButton(cancelText) { _, _ ->
                                result.success("cancel")
                            }

                            builder.setOnCancelListener {
                                result.success("cancel")
                            }

                            builder.show()
                        }
                    } else {
                        // With no activity the call fails with NO_ACTIVITY instead of returning a
                        // value.
                        result.error("NO_ACTIVITY", "Activity is null", null)
                    }
                }

                METHOD_NAME_GET_ANDROID_BIOMETRY_TYPE -> {
                    result.success(readAndroidBiometryType())
                }

                "EXIT_APP" -> {
                    val activity = currentActivity?.get()
                    if (activity != null) {
                        // moveTaskToBack(true) sends the whole task to the background without
                        // finishing it; the reply below is sent at once, before the posted block
                        // runs.
                        activity.runOnUiThread {
                            // 将任务移到后台，不结束 Activity
                            activity.moveTaskToBack(true)
                        }
                        result.success(true)
                    } else {
                        result.error("NO_ACTIVITY", "Activity is null", null)
                    }
                }

                METHOD_NAME_OPEN_GOOGLE_PLAY_URL -> {
                    val arguments = call.arguments
                    // A non-String argument is treated as no URL, and openGooglePlayUrl then
                    // returns false.
                    val url = if (arguments is String) arguments else null
                    val openedInGooglePlay = openGooglePlayUrl(url)
                    result.success(openedInGooglePlay)
                }

                "LAYOUT_ARTICLE_SHARE_WEBVIEW" -> {
                    // Looks up a headless web view kept by the inappwebview plugin under this id;
                    // any missing link in the chain yields null and the unavailable error below.
                    val webViewId = call.argument<String>("id")
                    val plugin = flutterEngine.plugins.get(InAppWebViewFlutterPlugin::class.java)
                    val inAppWebViewPlugin = plugin as? InAppWebViewFlutterPlugin
                    val flutterWebView = inAppWebViewPlugin
                        ?.headlessInAppWebViewManager
                        ?.webViews
                        ?.get(webViewId)
                        ?.flutterWebView
                    val platformView = flutterWebView?.view
                    val layoutParams = platformView?.layoutParams
                    // Rejects the non-positive widths and heights (MATCH_PARENT is -1,
                    // WRAP_CONTENT is -2, and 0 is unset) because they cannot serve as EXACTLY
                    // measure specs.
                    if (platformView == null || layoutParams == null || layoutParams.width <= 0 || layoutParams.height <= 0) {
                        result.error("ARTICLE_WEBVIEW_UNAVAILABLE", "Headless WebView has no valid size", null)
                    } else {
                        try {
                            // 按 LayoutParams 的尺寸对 Headless WebView 直接完成一次 measure/layout，
                            // 使其获得实际的像素尺寸。
                            platformView.measure(
                                View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.EXACTLY)
                            )
                            // Keeps the current left and top and sets right and bottom from the
                            // measured size; for example, left 0, top 0 and a 1080x1920 measure
                            // give bounds (0,0,1080,1920).
                            platformView.layout(
                                platformView.left,
                                platformView.top,
                                platformView.left + platformView.measuredWidth,
                                platformView.top + platformView.measuredHeight
                            )
                            // Reports the inner web view's size after layout, with null read as 0.
                            val webViewWidth = flutterWebView?.webView?.width ?: 0
                            val webViewHeight = flutterWebView?.webView?.height ?: 0
                            result.success(
                                mapOf(
                                    "widthPx" to webViewWidth,
                                    "heightPx" to webViewHeight,
                                )
                            )
                        } catch (error: Exception) {
                            // Any exception from measure or layout reaches Dart as an error
                            // carrying its message.
                            result.error("ARTICLE_WEBVIEW_LAYOUT_FAILED", error.message, null)
                        }
                    }
                }

                else -> result.notImplemented()
            }
        }
        // The channel is stored only after its handler is set, and isInitialized stays true from
        // the first engine on.
        globalChannels.add(globalChannel)
        isInitialized = true
        Log.d(
            "GlobalChannelManager",
            "✅ flutterModuleRn.globalChannel 初始化成功 (已注册 " + globalChannels.size + " 个引擎)"
        )
    }

    /**
     * Reports whether a package is installed. From API 33 (TIRAMISU) the PackageInfoFlags overload
     * is needed, and older versions use the int overload. An absent package surfaces as
     * NameNotFoundException and maps to false.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        val context = MainApplication.getApplicationContext() ?: return false
        val packageManager = context.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Returns true only when a non-blank URL was handed to the Play Store app without an
     * exception.
     */
    private fun openGooglePlayUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) {
            return false
        }
        if (!isPackageInstalled(GOOGLE_PLAY_PACKAGE)) {
            return false
        }
        // Prefers the live activity and falls back to the application context;
        // FLAG_ACTIVITY_NEW_TASK below lets a non-activity context start an activity.
        val context = currentActivity?.get() ?: MainApplication.getApplicationContext() ?: return false
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // setPackage limits the intent to the store app, so no other app or chooser handles
            // it. If the store app cannot handle the intent, startActivity throws and the catch
            // returns false.
            intent.setPackage(GOOGLE_PLAY_PACKAGE)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (error: Exception) {
            Log.w("GlobalChannelManager", "openGooglePlayUrl failed: ${error.message}")
            false
        }
    }

    /**
     * Reads system properties through reflection because SystemProperties is not part of the
     * public SDK. The three checks run in order, and the first match returns true.
     */
    private fun isHarmonyOS(): Boolean {
        return try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java, String::class.java)

            // 1) 直接读 HarmonyOS API 标识
            val harmonyApi = get.invoke(null, "ro.build.version.harmonyosapi", "") as? String ?: ""

            // Any non-empty value of this property is enough.
            if (harmonyApi.isNotEmpty()) {
                Log.d("HarmonyDetect", "ro.build.version.harmonyosapi = $harmonyApi")
                return true
            }

            // 2) 通用判断
            val hwEmuiApiLevel = get.invoke(null, "ro.build.hw_emui_api_level", "") as? String ?: ""
            Log.d("HarmonyDetect", "ro.build.hw_emui_api_level = $hwEmuiApiLevel")

            if (hwEmuiApiLevel.isNotEmpty()) {
                // Non-numeric text becomes 0 and fails the check. For example, "14" passes, while
                // "abc" falls through to the manufacturer check.
                val apiLevel = hwEmuiApiLevel.toIntOrNull() ?: 0
                if (apiLevel >= 14) {
                    return true
                }
            }

            // 3) 部分鸿蒙版本（逐步弱化）
            val manufacturer = get.invoke(null, "ro.product.manufacturer", "") as? String ?: ""
            Log.d("HarmonyDetect", "ro.product.manufacturer = $manufacturer")

            if (manufacturer.equals("HUAWEI", ignoreCase = true) ||
                manufacturer.equals("HONOR", ignoreCase = true)
            ) {
                val buildDisplay = Build.DISPLAY ?: ""
                val regex = "\\d+\\.\\d+\\.\\d+\\.\\d+".toRegex()
                return buildDisplay.matches(regex)
            }

            false

        } catch (e: Exception) {
            // Any reflection or invocation failure counts as not detected.
            Log.e("HarmonyDetect", "检测失败", e)
            false
        }
    }

    /**
     * Sends the same call to every registered engine. Replies are only logged, so the caller gets
     * no result. Before initialize or after destroy, it logs an error and sends nothing.
     */
    fun sendDataToFlutter(methodName: String, arguments: Any? = null) {
        if (!isInitialized || globalChannels.isEmpty()) {
            Log.e("GlobalChannelManager", "GlobalChannelManager 未初始化或通道不可用。")
            return
        }
        for (channel in globalChannels) {
            channel.invokeMethod(methodName, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    Log.d(
                        "GlobalChannelManager",
                        "Android 调用 Flutter " + methodName + " 成功，结果: " + result
                    )
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Log.e(
                        "GlobalChannelManager",
                        "Android 调用 Flutter " + methodName + " 失败: " + errorMessage
                    )
                }

                override fun notImplemented() {
                    Log.w("GlobalChannelManager", "Flutter 未实现方法: $methodName")
                }
            })
        }
    }

    fun destroy() {
        for (channel in globalChannels) {
            // Clearing the handlers first stops Dart calls from reaching this object through
            // channels that are being dropped.
            channel.setMethodCallHandler(null)
        }
        globalChannels.clear()
        isInitialized = false
        Log.d("GlobalChannelManager", "flutterModuleRn.globalChannel 已销毁")
    }

}
