/*
 * Writes Flutter viewport metrics into an engine ahead of layout on devices below Android R, and
 * keeps per-key sticky system bar insets. prewarmEngine uses the display size and
 * syncEngineFromContainer uses the container's size. Both build metrics through
 * buildPrewarmMetrics, which sets only the top view padding, to the status bar height from
 * MainApplication. The resolve methods keep the largest positive inset seen per key in two
 * concurrent maps, so a value never shrinks for a key until clearStickyInsets removes it. In the
 * resolveStable methods, key 0 skips the maps entirely.
 */
package com.quaroren.crm.bridge.base

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import com.quaroren.crm.MainApplication
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.renderer.FlutterRenderer
import java.util.concurrent.ConcurrentHashMap

/**
 * Android 10 及以下设备上，在引擎预热与容器同步时同步写入 viewport metrics。
 */
object LowApiViewportHelper {
    fun isLowApi(): Boolean {
        // R is API 30, so this is true on API 29 and below.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
    }

    /**
     * 状态栏高度（px），取自 MainApplication。
     */
    fun statusBarHeightPx(context: Context): Int {
        return MainApplication.getStatusBarHeightPx(context)
    }

    fun navigationBarHeightPx(context: Context): Int {
        return MainApplication.getNavigationBarHeightPx(context)
    }

    /** 按 sticky key 记录的最大 inset */
    private val stickyStatusBarTopPx = ConcurrentHashMap<Int, Int>()
    private val stickyNavBarBottomPx = ConcurrentHashMap<Int, Int>()

    /** context 为 Activity 时用 identityHashCode 作 sticky key；为 Application 时传 0（直接返回 inset） */
    fun resolveStableStatusBarTopPx(
        context: Context,
        insetTopPx: Int,
        stickyKey: Int = 0,
    ): Int {
        val fallback = statusBarHeightPx(context)
        // An inset of zero or less counts as missing and falls back to the height reported by
        // MainApplication.
        val raw = if (insetTopPx > 0) insetTopPx else fallback
        // With key 0 the value is neither read from nor written to the map, so each call returns
        // the fresh value.
        if (stickyKey == 0) return raw
        // Example: stored 60 and raw 48 returns 60; stored 60 and raw 72 stores and returns 72.
        val merged = maxOf(stickyStatusBarTopPx[stickyKey] ?: 0, raw)
        // Zero is never stored, so the maps hold only positive values.
        if (merged > 0) stickyStatusBarTopPx[stickyKey] = merged
        return merged
    }

    fun resolveStableNavBarBottomPx(
        context: Context,
        insetBottomPx: Int,
        stickyKey: Int = 0,
    ): Int {
        val fallback = navigationBarHeightPx(context)
        val raw = if (insetBottomPx > 0) insetBottomPx else fallback
        if (stickyKey == 0) return raw
        val merged = maxOf(stickyNavBarBottomPx[stickyKey] ?: 0, raw)
        if (merged > 0) stickyNavBarBottomPx[stickyKey] = merged
        return merged
    }

    /** 写入底部 inset；取 max 避免中途变小 */
    fun resolveStickyNavBarBottomPx(insetBottomPx: Int, stickyKey: Int): Int {
        // No fallback to the navigation bar height and no special case for key 0 here: an inset of
        // 0 just returns the stored value, or 0 when none is stored.
        val merged = maxOf(stickyNavBarBottomPx[stickyKey] ?: 0, insetBottomPx)
        if (merged > 0) stickyNavBarBottomPx[stickyKey] = merged
        return merged
    }

    /**
     * Without this call, the maximum for the key persists for the life of the process and is
     * applied to any later caller that uses the same key.
     */
    fun clearStickyInsets(stickyKey: Int) {
        stickyStatusBarTopPx.remove(stickyKey)
        stickyNavBarBottomPx.remove(stickyKey)
    }

    fun clearActivityStickyInsets(activity: Any) {
        // The key is System.identityHashCode of the object, so this clears only entries stored
        // under that same value.
        clearStickyInsets(System.identityHashCode(activity))
    }

    fun applySystemBarPadding(
        viewportMetrics: FlutterRenderer.ViewportMetrics,
        context: Context,
    ) {
        // Only the top padding is set; every other padding and inset keeps the default of the
        // ViewportMetrics object.
        viewportMetrics.viewPaddingTop = statusBarHeightPx(context)
    }

    /** 用屏幕尺寸预先写入 viewport metrics */
    fun prewarmEngine(context: Context, engine: FlutterEngine) {
        // On API 30 and above nothing is written, so the engine keeps whatever metrics it gets
        // elsewhere.
        if (!isLowApi()) {
            return
        }
        val dm = context.resources.displayMetrics
        val metrics =
            buildPrewarmMetrics(
                context,
                width = dm.widthPixels,
                height = dm.heightPixels,
                density = dm.density,
            )
        engine.renderer.setViewportMetrics(metrics)
    }

    /** 用容器实际尺寸补写 metrics，尺寸无效时退回屏幕尺寸 */
    fun syncEngineFromContainer(
        context: Context,
        engine: FlutterEngine,
        containerView: View,
    ) {
        if (!isLowApi()) {
            return
        }
        // Density is taken from the container's resources, not from the context argument.
        val dm = containerView.resources.displayMetrics
        // Laid-out size is preferred, then measured size (which can be set before layout), then
        // display size. Example: width 0 and measuredWidth 1080 gives 1080.
        val width = containerView.width.takeIf { it > 0 }
            ?: containerView.measuredWidth.takeIf { it > 0 }
            ?: dm.widthPixels
        val height = containerView.height.takeIf { it > 0 }
            ?: containerView.measuredHeight.takeIf { it > 0 }
            ?: dm.heightPixels
        val metrics =
            buildPrewarmMetrics(
                context,
                width = width,
                height = height,
                density = dm.density,
            )
        engine.renderer.setViewportMetrics(metrics)
    }

    private fun buildPrewarmMetrics(
        context: Context,
        width: Int,
        height: Int,
        density: Float,
    ): FlutterRenderer.ViewportMetrics {
        // Padding is applied after the size is set, on a fresh metrics object for each call.
        return FlutterRenderer.ViewportMetrics().apply {
            this.width = width
            this.height = height
            devicePixelRatio = density
            applySystemBarPadding(this, context)
        }
    }
}
