/*
 * Exposes a Flutter method channel that lets Dart code mark one screen rectangle where system edge
 * gestures are ignored, or clear it. initialize must be given the engine, and setActivity the host
 * activity. The handlers then find the first FlutterView in that activity's view tree and set its
 * gesture exclusion rects. The activity is held weakly, so once it is collected both calls do
 * nothing.
 */
package com.quaroren.crm

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

object SystemGestureChannelManager {
    private const val CHANNEL_NAME = "flutterModuleRn.systemGestureChannel"
    private const val METHOD_SET_PROTECTED_RECT = "setProtectedRect"
    private const val METHOD_CLEAR_PROTECTED_RECT = "clearProtectedRect"

    private var activityRef: WeakReference<Activity>? = null

    /**
     * Replaces any earlier activity; until this is called, setting a rect returns false.
     */
    fun setActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    fun initialize(flutterEngine: FlutterEngine) {
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        // setProtectedRect answers whether a rect was applied; clearProtectedRect answers true
        // even when nothing was cleared.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                METHOD_SET_PROTECTED_RECT -> {
                    val resultData = setProtectedRect(call.arguments as? Map<*, *>)
                    result.success(resultData)
                }
                METHOD_CLEAR_PROTECTED_RECT -> {
                    clearProtectedRect()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun setProtectedRect(args: Map<*, *>?): Boolean {
        // Gesture exclusion rects exist only from Android 10 (API 29), so older devices report
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false

        val activity = activityRef?.get() ?: return false
        val rootView = activity.window?.decorView ?: return false
        val flutterView = findFlutterView(rootView) ?: return false

        // Each edge must be present and numeric; any missing or non-number value rejects the call.
        val left = (args?.get("left") as? Number) ?: return false
        val top = (args?.get("top") as? Number) ?: return false
        val right = (args?.get("right") as? Number) ?: return false
        val bottom = (args?.get("bottom") as? Number) ?: return false

        val l = left.toDouble()
        val t = top.toDouble()
        val r = right.toDouble()
        val b = bottom.toDouble()
        // Empty or inverted rects, such as right equal to left, are rejected.
        if (r <= l || b <= t) return false

        // Arguments are taken as dp and scaled to pixels: left 10, top 20, right 110, bottom 70 at
        // density 2.75 give Rect(28, 55, 303, 193), since roundToInt rounds 27.5 up to 28.
        val density = activity.resources.displayMetrics.density
        val rect = Rect(
            (l * density).roundToInt(),
            (t * density).roundToInt(),
            (r * density).roundToInt(),
            (b * density).roundToInt()
        )

        // Replaces the whole list, so only the latest rect is excluded.
        flutterView.systemGestureExclusionRects = listOf(rect)
        return true
    }

    private fun clearProtectedRect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val activity = activityRef?.get() ?: return
        val rootView = activity.window?.decorView ?: return
        val flutterView = findFlutterView(rootView) ?: return
        flutterView.systemGestureExclusionRects = emptyList()
    }

    /**
     * Depth-first search that returns the first FlutterView in child order, or null if the tree
     * has none.
     */
    private fun findFlutterView(root: View): View? {
        if (root is FlutterView) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val target = findFlutterView(root.getChildAt(i))
                if (target != null) return target
            }
        }
        return null
    }
}
