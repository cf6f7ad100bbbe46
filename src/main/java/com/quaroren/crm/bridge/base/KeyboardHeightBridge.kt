/*
 * Tracks the soft keyboard as it animates in and out on API 30 and later. Registering a viewport
 * target installs an insets animation callback on the activity's decor view. Each IME progress
 * frame goes raw to attached targets and, as dp above the navigation bar, to height listeners.
 * Each IME animation start resets the last sent height, and its end forces a final height and
 * resets targets to no insets. When no targets or listeners remain, every callback is removed and
 * the state is reset.
 */
package com.quaroren.crm.bridge.base

import android.os.Build
import android.os.SystemClock
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import kotlin.math.abs

/**
 * A decor-view animation callback, one per activity whose views register, feeds IME inset frames
 * to per-view viewport targets and keyboard height in dp to listeners.
 */
internal object KeyboardHeightBridge {
    /**
     * Keyed by view, so registering the same view again replaces its frame callback.
     */
    private val viewportTargets = mutableMapOf<View, (Insets) -> Unit>()
    private val heightListeners = mutableSetOf<(Double) -> Unit>()
    /**
     * Decor views that hold the callback, one per activity whose views registered.
     */
    private val decorViewsWithCallback = mutableSetOf<View>()
    /**
     * Overwritten by each registration that finds a FragmentActivity; onEnd reads the final insets
     * from this activity's decor view.
     */
    private var attachedActivity: FragmentActivity? = null
    /**
     * Last height sent to listeners, or -1 before any in the current session; notifyHeightSample
     * measures each change from it.
     */
    private var lastHeightDp: Double = -1.0
    private var curveSessionId = 0
    private var curveFrameIndex = 0
    private var curveSessionStartMs = 0L
    private var curveLastLogMs = 0L

    fun registerViewportTarget(view: View, onFrame: (Insets) -> Unit) {
        viewportTargets[view] = onFrame
        ensureDecorCallback(view)
    }

    fun unregisterViewportTarget(view: View) {
        viewportTargets.remove(view)
        uninstallDecorCallbackIfIdle()
    }

    /**
     * Adding a listener installs no callback by itself, so it hears heights only once a viewport
     * target has installed one.
     */
    fun addHeightListener(listener: (Double) -> Unit) {
        heightListeners.add(listener)
    }

    fun removeHeightListener(listener: (Double) -> Unit) {
        heightListeners.remove(listener)
        uninstallDecorCallbackIfIdle()
    }

    /**
     * Runs on each IME animation start; resetting lastHeightDp makes the first frame's change
     * equal to its full height.
     */
    private fun beginCurveSession(phase: String) {
        curveSessionId++
        curveFrameIndex = 0
        val now = SystemClock.uptimeMillis()
        curveSessionStartMs = now
        curveLastLogMs = now
        lastHeightDp = -1.0
        KbLog.d("[$phase] session#$curveSessionId START t=0ms")
    }

    fun ensureDecorCallback(anchorView: View) {
        // Below API 30 nothing is installed, so targets and listeners get no frames.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // The activity comes from the context of the content view; if that is missing or not a
        // FragmentActivity, nothing is installed.
        val activity = anchorView.rootView.findViewById<View>(android.R.id.content)?.context as? FragmentActivity ?: return
        attachedActivity = activity
        val decorView = activity.window?.decorView ?: return
        // Added before installing, so repeated registrations install only once per decor view.
        if (!decorViewsWithCallback.add(decorView)) return
        KbLog.d("[probe] decorCallback installed device=${Build.MANUFACTURER}/${Build.MODEL} sdk=${Build.VERSION.SDK_INT}")
        // Continue-on-subtree dispatch lets child views under the decor view still receive the
        // animation.
        ViewCompat.setWindowInsetsAnimationCallback(
            decorView,
            object : WindowInsetsAnimationCompat.Callback(
                DISPATCH_MODE_CONTINUE_ON_SUBTREE,
            ) {
                override fun onStart(
                    animation: WindowInsetsAnimationCompat,
                    bounds: WindowInsetsAnimationCompat.BoundsCompat,
                ): WindowInsetsAnimationCompat.BoundsCompat {
                    // Animations without the IME type leave the current session running.
                    if ((animation.typeMask and WindowInsetsCompat.Type.ime()) == 0) return bounds
                    beginCurveSession("onStart")
                    KbLog.d("[onStart] session#$curveSessionId duration=${animation.durationMillis}ms lower=${bounds.lowerBound} upper=${bounds.upperBound}")
                    return bounds
                }

                override fun onProgress(
                    insets: WindowInsetsCompat,
                    runningAnimations: MutableList<WindowInsetsAnimationCompat>,
                ): WindowInsetsCompat {
                    if (runningAnimations.isEmpty()) return insets
                    val hasImeAnim = runningAnimations.any {
                        (it.typeMask and WindowInsetsCompat.Type.ime()) != 0
                    }
                    if (hasImeAnim) {
                        val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
                        dispatchFrame(imeInsets, decorView, "onProgress")
                    }
                    return insets
                }

                override fun onEnd(animation: WindowInsetsAnimationCompat) {
                    if ((animation.typeMask and WindowInsetsCompat.Type.ime()) != 0) {
                        val rootView = attachedActivity?.window?.decorView ?: return
                        val imeInsets = ViewCompat.getRootWindowInsets(rootView)
                            ?.getInsets(WindowInsetsCompat.Type.ime())
                            ?: Insets.NONE
                        // Forced so the settled height reaches listeners even when it is within
                        // 0.5 dp of the last one sent.
                        notifyHeightSample(imeInsets, rootView, "onEnd", forceNotify = true)
                        // After the final sample each attached target gets Insets.NONE; iterating
                        // a copy lets callbacks unregister views mid-loop.
                        viewportTargets.toList().forEach { (view, cb) ->
                            if (view.windowToken != null) cb(Insets.NONE)
                        }
                        KbLog.d("[onEnd] session#$curveSessionId END frames=$curveFrameIndex elapsed=${SystemClock.uptimeMillis() - curveSessionStartMs}ms")
                    }
                }
            },
        )
    }

    private fun dispatchFrame(imeInsets: Insets, decorView: View, phase: String) {
        // The copy lets a callback unregister a target mid-loop without a
        // ConcurrentModificationException; detached views with a null window token are skipped.
        viewportTargets.toList().forEach { (view, cb) ->
            if (view.windowToken != null) cb(imeInsets)
        }
        notifyHeightSample(imeInsets, decorView, phase)
    }

    private fun notifyHeightSample(
        imeInsets: Insets,
        decorView: View,
        phase: String,
        forceNotify: Boolean = false,
    ) {
        val density = decorView.resources.displayMetrics.density
        val root = ViewCompat.getRootWindowInsets(decorView)
        val navBarBottom = root?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
        // Subtracting the navigation bar leaves what the keyboard adds above it: an IME bottom of
        // 900 px with a 126 px bar gives 774 px, about 294.9 dp at density 2.625; with the
        // keyboard hidden, 0 - 126 is floored to 0.
        val keyboardHeightPx = (imeInsets.bottom - navBarBottom).coerceAtLeast(0)
        val heightDp = keyboardHeightPx / density.toDouble()
        val now = SystemClock.uptimeMillis()
        val elapsed = now - curveSessionStartMs
        val dt = now - curveLastLogMs
        curveLastLogMs = now
        curveFrameIndex++

        val delta = if (lastHeightDp < 0) heightDp else heightDp - lastHeightDp
        // Small changes are dropped unless forced: from 294.6 dp to 294.9 dp is 0.3, so it is
        // skipped; lastHeightDp stays put, so slow drift notifies once it adds up to 0.5.
        val skip = !forceNotify && abs(delta) < 0.5
        KbLog.d(
            "[$phase] session#$curveSessionId #$curveFrameIndex t=${elapsed}ms dt=${dt}ms " +
                "imePx=${imeInsets.bottom} navPx=$navBarBottom kbPx=$keyboardHeightPx " +
                "kbDp=${"%.1f".format(heightDp)} Δdp=${"%.1f".format(delta)}" +
                if (skip) " [skip-notify]" else " [notify]",
        )

        if (skip) return
        lastHeightDp = heightDp
        heightListeners.forEach { it(heightDp) }
    }

    private fun uninstallDecorCallbackIfIdle() {
        // Removing a target while any listener remains, or the reverse, keeps every callback
        // installed.
        if (viewportTargets.isNotEmpty() || heightListeners.isNotEmpty()) return
        if (decorViewsWithCallback.isEmpty()) return
        decorViewsWithCallback.forEach { decorView ->
            ViewCompat.setWindowInsetsAnimationCallback(decorView, null)
        }
        decorViewsWithCallback.clear()
        attachedActivity = null
        lastHeightDp = -1.0
        curveFrameIndex = 0
    }
}
