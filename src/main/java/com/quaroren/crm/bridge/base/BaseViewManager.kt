/*
 * Hosts a Flutter fragment, backed by a cached engine whose key is the channel name, inside a
 * React Native container view, and keeps that engine's viewport metrics matched to the container.
 * createViewInstance returns a root FrameLayout. The "create" command maps that root to a child
 * container, waits until the container has a size and insets, starts a per-frame Choreographer
 * sync with inset guards, and commits the fragment, retrying on failure. Each sync forces the
 * container to window size, builds padding and insets from window insets (a separate path runs
 * below Android 11) and pushes them to the engine renderer, skipping unchanged snapshots.
 * onDropViewInstance marks the id as dropped so pending posts bail out, then tears down every
 * per-container map, listener and fragment; only the fragment tag map and the pending-id list are
 * guarded by a lock.
 */
package com.quaroren.crm.bridge.base

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.renderer.FlutterRenderer

/**
 * Common ViewManager for Flutter-to-React Native bridge components.
 */
abstract class BaseViewManager(
  private val reactContext: ReactApplicationContext,
  private val channel: BaseChannel?
) : ViewGroupManager<FrameLayout>() {

  /**
   * Carries retry attempts, delayed fragment removals and the un-drop of a view id; each of these
   * runnables rechecks droppedViewIds or activity state before acting.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  // Guards fragment tag and pending id bookkeeping
  private val fragmentOperationLock = Any()

  // Views that were removed/unmounted but may still be referenced by pending commands/callbacks.
  private val droppedViewIds: MutableSet<Int> = mutableSetOf()

  // React root view -> container view hosting the Flutter fragment
  private val rootToParentView = mutableMapOf<View, View>()
  /**
   * A container with an entry here has a live self-reposting frame loop; the root's
   * onAttachedToWindow checks for a missing entry to restart the loop after the view is
   * reattached.
   */
  private val frameCallbacks = mutableMapOf<View, Choreographer.FrameCallback>()

  /**
   * Null values are forwarded as-is; setters that must not send null check it themselves.
   */
  fun setProp(key: String, value: Any?) {
    // Sends a one-entry map, for example setProp("title", "A") sends {"title": "A"}; nothing
    // happens when no channel was given.
    channel?.setProp(mapOf(key to value))
  }

  /**
   * Registers each name from registerEvents as a bubbling event whose registration name is the
   * name itself, so "onReady" maps to {phasedRegistrationNames: {bubbled: "onReady"}}.
   */
  @Suppress("DEPRECATION")
  final override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any> {
    val registeredEvents = registerEvents()
    val eventsMap = mutableMapOf<String, Any>()
    for (eventName in registeredEvents) {
      eventsMap[eventName] = mapOf("phasedRegistrationNames" to mapOf("bubbled" to eventName))
    }
    return eventsMap
  }

  /**
   * Subclasses return the event names they emit; the list is read again each time the constants
   * above are requested.
   */
  abstract fun registerEvents(): List<String>

  @Suppress("DEPRECATION")
  override fun createViewInstance(context: ThemedReactContext): FrameLayout {
    // doFrame deletes a container's frameCallbacks entry once its window token is gone, so
    // reattaching this root restarts the sync, but only after createFragment has mapped the root
    // to a container.
    val root = object : FrameLayout(context) {
      override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val parent = rootToParentView[this]
        if (parent != null && frameCallbacks[parent] == null) {
          startViewportSync(parent)
        }
      }
    }
    root.layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    )
    return root
  }

  /**
   * Marking the id as dropped comes first, so that any already-posted createFragment check, retry
   * or delayed removal sees it and stops.
   */
  override fun onDropViewInstance(view: FrameLayout) {
    super.onDropViewInstance(view)

    val viewId = view.id
    droppedViewIds.add(viewId)
    // The channel's method handler is cleared only when the activity is missing, finishing or
    // destroyed, or when the React instance is no longer active; otherwise it is kept.
    if (isActivityDestroyed()) {
      channel?.clearMethodHandler()
    }

    // Every per-view map below is keyed by the container view, not by the root, so the root must
    // be translated to its container before cleanup.
    val parent = rootToParentView.remove(view)
    if (parent != null) {
      stopViewportSync(parent)
      removeImeAnimationCallback(parent)
      animatedImeInsetsByView.remove(parent)
      lastSyncedSize.remove(parent)
      lastSyncedViewport.remove(parent)
      ancestorClippingDisabled.remove(parent)
      // Uses the same identity-hash key that applyWindowInsets passes as stickyKey for this
      // container.
      LowApiViewportHelper.clearStickyInsets(System.identityHashCode(parent))
    }
    // 取消可能仍挂在 parent view 上的 GlobalLayout 监听（即使未 rootToParentView 记录）
    val pendingGlobal = pendingGlobalLayoutListeners.remove(viewId)
    // The listener is removed from the container when one is mapped, and from the root otherwise.
    if (pendingGlobal != null) {
      val targetForRemoval = parent ?: view
      targetForRemoval.viewTreeObserver.removeOnGlobalLayoutListener(pendingGlobal)
    }

    // Remove viewId from droppedViewIds after at least one main loop turn,
    // in case there are still pending posts referencing this viewId.
    mainHandler.post { droppedViewIds.remove(viewId) }

    // Runs before the pending-id cleanup below, because removeFragmentImmediately needs the
    // recorded tag to find the fragment.
    removeFragmentImmediately(viewId)

    // Clean any pending ids referencing this viewId.
    removePendingRemoveFragmentId(viewId)
  }

  @Suppress("DEPRECATION")
  override fun receiveCommand(root: FrameLayout, commandId: String, args: ReadableArray?) {
    // Commands without arguments are ignored. Only "create" is handled, and its first argument is
    // the id of the container view inside this root.
    if (args == null || args.size() == 0) return
    when (commandId) {
      COMMAND_CREATE -> {
        val reactNativeViewId = args.getInt(0)
        createFragment(root, reactNativeViewId)
      }
    }
  }

  private fun createFragment(root: FrameLayout, reactNativeViewId: Int) {
    // findViewById searches this root and its descendants. If the id is not found, nothing is
    // recorded and no fragment is created.
    val parentView = root.findViewById<ViewGroup>(reactNativeViewId) ?: return
    // A reused id that was dropped earlier must be un-dropped, or every later readiness check and
    // retry would bail out.
    droppedViewIds.remove(reactNativeViewId)

    // Overwrites any earlier mapping, so a root hosts at most one container.
    rootToParentView[root] = parentView
    channel?.setMethodHandler(reactContext, root)
    // The set's add returns true only the first time a container is seen, so clipping is disabled
    // here once per container. layoutAndSync still repeats this on every frame.
    if (ancestorClippingDisabled.add(parentView)) {
      disableAncestorClipping(parentView)
    }

    // Defer to the next main-loop turn before checking container readiness.
    parentView.post {
      // All three guards matter because the root may be dropped or the activity torn down between
      // the command and this post.
      if (!isActivityValid()) return@post
      if (!parentView.isAttachedToWindow) return@post
      if (droppedViewIds.contains(reactNativeViewId)) return@post
      val channelName = channel?.getName()
      if (channelName != null) {
        // Pushes a size to the engine before the fragment exists, so the first Flutter frame does
        // not start from default metrics.
        updateEngineViewportMetrics(parentView, channelName)
      }
      // If the container is not ready yet, a global-layout listener repeats this same check on
      // each layout pass.
      if (isContainerReady(parentView)) {
        startViewportSync(parentView)
        createFlutterFragment(reactNativeViewId)
      } else {
        waitForContainerReady(parentView, reactNativeViewId)
      }
    }
  }

  /**
   * The listener stays installed until the container is ready, the id is dropped, the activity
   * becomes invalid or an exception occurs. In every one of those cases it removes itself and its
   * map entry, so only one pending listener is kept per id.
   */
  private fun waitForContainerReady(parentView: ViewGroup, reactNativeViewId: Int) {
    val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        try {
          // 检查 Activity 是否仍然有效
          if (!isActivityValid() || droppedViewIds.contains(reactNativeViewId)) {
            parentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            pendingGlobalLayoutListeners.remove(reactNativeViewId)
            return
          }
          val viewChannelName = channel?.getName()
          if (viewChannelName != null) updateEngineViewportMetrics(parentView, viewChannelName)
          if (isContainerReady(parentView)) {
            parentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            pendingGlobalLayoutListeners.remove(reactNativeViewId)
            startViewportSync(parentView)
            createFlutterFragment(reactNativeViewId)
          }
        } catch (e: Exception) {
          parentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
          pendingGlobalLayoutListeners.remove(reactNativeViewId)
          Log.w(TAG, "Error in waitForContainerReady", e)
        }
      }
    }
    // Stored by id so that onDropViewInstance can detach the listener if the view goes away before
    // the container becomes ready.
    pendingGlobalLayoutListeners[reactNativeViewId] = listener
    parentView.viewTreeObserver.addOnGlobalLayoutListener(listener)
  }



  // Pending removal fragment IDs (for unified cleanup)
  private val pendingRemoveFragmentIds = mutableListOf<Int>()
  // Store pending GlobalLayoutListener by viewId for cleanup
  private val pendingGlobalLayoutListeners = mutableMapOf<Int, ViewTreeObserver.OnGlobalLayoutListener>()

  /**
   * Gives up silently when there is no FragmentActivity, the activity is finishing or destroyed,
   * or no channel was given. FragmentManager work is then forced onto the UI thread.
   */
  private fun createFlutterFragment(reactNativeViewId: Int) {
    val activity = reactContext.currentActivity as? FragmentActivity ?: return
    if (activity.isFinishing || activity.isDestroyed) return
    channel ?: return
    val fragmentManager = activity.supportFragmentManager

    // Ensure we are on the main thread when accessing FragmentManager.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      activity.runOnUiThread { createFlutterFragmentOnMainThread(reactNativeViewId, fragmentManager, 0) }
      return
    }
    createFlutterFragmentOnMainThread(reactNativeViewId, fragmentManager, 0)
  }

  /**
   * retryCount starts at 0 and rises by one each time retryOrFail schedules another attempt. With
   * FRAGMENT_RETRY_MAX 10 and a 200 ms delay, the last attempt runs about 2 seconds after the
   * first.
   */
  private fun createFlutterFragmentOnMainThread(
    reactNativeViewId: Int,
    fragmentManager: FragmentManager,
    retryCount: Int
  ) {
    if (!isActivityValid()) return
    if (droppedViewIds.contains(reactNativeViewId)) return

    val activity = getActivity()
    // The container is looked up again in the whole activity, because it may have been detached or
    // replaced since the readiness check.
    val parent = activity?.findViewById<View?>(reactNativeViewId)
    if (parent == null || !parent.isAttachedToWindow) {
      // A fragment left under this id's tag from an earlier attempt is removed before the retry is
      // scheduled.
      removeOrphanedFragment(fragmentManager, reactNativeViewId)
      retryOrFail(reactNativeViewId, fragmentManager, retryCount, "container not found")
      return
    }

    // 清理待删除的 fragment
    cleanupPendingFragments(fragmentManager)

    // fragment tag 使用 viewId
    val fragmentTag = reactNativeViewId.toString()

    // 在操作前先登记，供后续统一清理
    addPendingRemoveFragmentId(reactNativeViewId)
    // The tag is the decimal id, so id 42 gives "42". This matches the fallback tag that
    // removeOrphanedFragment uses when no tag is recorded.
    putFragmentTag(reactNativeViewId, fragmentTag)

    // Without an engine key no fragment can be built, so the id and tag registered just above are
    // rolled back.
    val engineId = channel?.getName() ?: run {
      removePendingRemoveFragmentId(reactNativeViewId)
      removeFragmentTag(reactNativeViewId)
      return
    }
    updateEngineViewportMetrics(parent, engineId)

    try {
      // The fragment attaches to the engine cached under the same channel name that
      // updateEngineViewportMetrics looks up. Texture render mode is requested.
      val flutterFragment = FlutterFragment.withCachedEngine(engineId)
        .renderMode(RenderMode.texture)
        .build<FlutterFragment>()
      // replace targets the container id and commits synchronously, so the fragment's view exists
      // when the guard below is attached.
      fragmentManager.beginTransaction()
        .replace(reactNativeViewId, flutterFragment, fragmentTag)
        .commitNowAllowingStateLoss()
      // Attaching the guard again is harmless, because attachViewportGuard and
      // attachTopInsetInjection return early for a view they already track.
      attachViewportGuard(parent)
    } catch (e: IllegalArgumentException) {
      // An IllegalArgumentException leads to another attempt. Any other exception is only logged,
      // without a retry.
      retryOrFail(reactNativeViewId, fragmentManager, retryCount, "View not found: ${e.message}")
    } catch (e: Exception) {
      Log.e(TAG, "Error creating Flutter fragment", e)
    }
  }

  /**
   * Stops quietly for a dropped id. Otherwise it either posts attempt retryCount + 1 after
   * FRAGMENT_RETRY_DELAY_MS, or, once FRAGMENT_RETRY_MAX is reached, clears the id's pending entry
   * and tag and logs the reason.
   */
  private fun retryOrFail(
    viewId: Int,
    fragmentManager: FragmentManager,
    retryCount: Int,
    reason: String
  ) {
    if (droppedViewIds.contains(viewId)) return
    if (retryCount < FRAGMENT_RETRY_MAX) {
      mainHandler.postDelayed({
        // This is checked again when the delay ends, because the view may have been dropped or the
        // activity finished while the attempt waited.
        if (!isActivityValid() || droppedViewIds.contains(viewId)) return@postDelayed
        createFlutterFragmentOnMainThread(viewId, fragmentManager, retryCount + 1)
      }, FRAGMENT_RETRY_DELAY_MS)
    } else {
      removePendingRemoveFragmentId(viewId)
      removeFragmentTag(viewId)
      Log.w(TAG, "Fragment creation retry exhausted for view $viewId: $reason")
    }
  }

  /**
   * Looks up the fragment by the tag recorded at creation. With no activity or no recorded tag
   * there is nothing to remove, and only the bookkeeping is cleared.
   */
  private fun removeFragmentImmediately(viewId: Int) {
    val activity = reactContext.currentActivity as? FragmentActivity
    if (activity == null || activity.isFinishing || activity.isDestroyed) {
      removeFragmentTag(viewId)
      return
    }

    val fragmentManager = activity.supportFragmentManager
    val fragmentTag = getFragmentTag(viewId) ?: run {
      removeFragmentTag(viewId)
      return
    }

    try {
      val existingFragment = fragmentManager.findFragmentByTag(fragmentTag)
      // Only a fragment that is currently added is removed; a tag that resolves to nothing is not
      // an error.
      if (existingFragment != null && existingFragment.isAdded) {
        fragmentManager.beginTransaction()
          .remove(existingFragment)
          .commitNowAllowingStateLoss()
      }
    } catch (e: Exception) {
      // 如果 commitNowAllowingStateLoss 失败（如 state 已保存），使用延迟移除
      scheduleDelayedFragmentRemoval(activity, fragmentManager, fragmentTag, viewId)
    }

    // The tag is forgotten even when removal was deferred, because the delayed path already
    // carries the tag string itself.
    removeFragmentTag(viewId)
  }

  /**
   * 延迟移除 fragment - 当立即移除失败时使用
   * 避免 fragment 移除失败时残留在 FragmentManager 中
   */
  private fun scheduleDelayedFragmentRemoval(
    activity: FragmentActivity,
    fragmentManager: FragmentManager,
    fragmentTag: String,
    viewId: Int
  ) {
    // Runs once after FRAGMENT_REMOVAL_DELAY_MS with no further retry. onDropViewInstance posts
    // the un-drop of this id before calling here, so by the time this runs the id is normally no
    // longer in droppedViewIds.
    mainHandler.postDelayed({
      if (activity.isFinishing || activity.isDestroyed || droppedViewIds.contains(viewId)) {
        return@postDelayed
      }
      // A transaction after state is saved, or with no window attached, is skipped here rather
      // than attempted.
      if (fragmentManager.isStateSaved) return@postDelayed

      val windowToken = activity.window?.decorView?.windowToken
      if (windowToken == null) return@postDelayed

      try {
        val fragment = fragmentManager.findFragmentByTag(fragmentTag)
        if (fragment != null && fragment.isAdded) {
          // A fragment that is already leaving is skipped, so two removal transactions are not
          // queued for it. This commit is asynchronous, unlike the immediate path.
          if (!fragment.isRemoving) {
            fragmentManager.beginTransaction()
              .remove(fragment)
              .commitAllowingStateLoss()
          }
        }
      } catch (e: IllegalStateException) {
        Log.w(TAG, "Delayed fragment removal failed: $e")
      }
    }, FRAGMENT_REMOVAL_DELAY_MS)
  }

  /**
   * Any previous callback for the view is cancelled first, so each container runs at most one
   * loop. The callback reposts itself after each successful layoutAndSync and ends when the window
   * token is gone or when a sync throws.
   */
  private fun startViewportSync(view: View) {
    frameCallbacks[view]?.let { Choreographer.getInstance().removeFrameCallback(it) }
    val callback = object : Choreographer.FrameCallback {
      override fun doFrame(frameTimeNanos: Long) {
        if (view.windowToken == null) {
          frameCallbacks.remove(view)
          return
        }
        try {
          layoutAndSync(view)
          Choreographer.getInstance().postFrameCallback(this)
        } catch (e: Exception) {
          frameCallbacks.remove(view)
          Log.e(TAG, "Viewport sync error", e)
        }
      }
    }
    frameCallbacks[view] = callback
    Choreographer.getInstance().postFrameCallback(callback)
    ensureImeAnimationCallback(view)
    attachViewportGuard(view)
  }

  /**
   * 低版本：每次 preDraw 时强制同步 viewport；Android 11+ 改为注入顶部 inset。
   */
  private fun attachViewportGuard(view: View) {
    // On API 30 and above the guard is an insets listener. Below that it is a pre-draw listener
    // that force-pushes metrics before every draw, installed at most once per view. The listener
    // returns true so drawing is never cancelled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      attachTopInsetInjection(view)
      return
    }
    if (viewportPreDrawListeners.containsKey(view)) return
    val channelName = channel?.getName() ?: return
    val listener = ViewTreeObserver.OnPreDrawListener {
      if (view.windowToken == null) return@OnPreDrawListener true
      try {
        updateEngineViewportMetrics(view, channelName, forceSync = true)
      } catch (e: Exception) {
        Log.e(TAG, "Viewport preDraw guard error", e)
      }
      true
    }
    viewportPreDrawListeners[view] = listener
    view.viewTreeObserver.addOnPreDrawListener(listener)
  }

  /**
   * Android 11+：保证 systemBars 顶部 inset 不小于状态栏高度。
   */
  private fun attachTopInsetInjection(view: View) {
    // The set's add returns false when the listener is already installed, so a repeat call does
    // not re-request insets.
    if (!topInsetInjectionInstalled.add(view)) return
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
      injectTopInset(v, insets)
    }
    ViewCompat.requestApplyInsets(view)
  }

  /**
   * Raises the systemBars top inset to the top that resolveSystemBarsInsets reports, which ignores
   * visibility and includes the display cutout. For example, with a resolved top of 72 and an
   * incoming bars.top of 0, the insets are rebuilt as (left, 72, right, bottom). Other sides are
   * kept, and insets that already reach 72 pass through unchanged.
   */
  private fun injectTopInset(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
    val statusBottom = resolveSystemBarsInsets(view).top
    if (statusBottom <= 0) return insets
    val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
    if (bars.top >= statusBottom) return insets
    return WindowInsetsCompat.Builder(insets)
      .setInsets(
        WindowInsetsCompat.Type.systemBars(),
        Insets.of(bars.left, statusBottom, bars.right, bars.bottom)
      )
      .build()
  }

  private fun detachTopInsetInjection(view: View) {
    // Only a view that went through attachTopInsetInjection has its listener cleared.
    if (!topInsetInjectionInstalled.remove(view)) return
    ViewCompat.setOnApplyWindowInsetsListener(view, null)
  }

  private fun detachViewportGuard(view: View) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      detachTopInsetInjection(view)
      return
    }
    // The listener is dropped from the map even when the tree observer is no longer alive, because
    // removing from a dead observer would throw.
    viewportPreDrawListeners.remove(view)?.let { listener ->
      if (view.viewTreeObserver.isAlive) {
        view.viewTreeObserver.removeOnPreDrawListener(listener)
      }
    }
  }

  /** 每个 containerView 仅注册一次。 */
  private val topInsetInjectionInstalled = mutableSetOf<View>()
  /**
   * Containers registered with KeyboardHeightBridge, so that each is registered at most once.
   */
  private val imeAnimationCallbackInstalled = mutableSetOf<View>()
  /**
   * The IME insets seen in the latest animation frame for each container. While an entry exists,
   * it replaces the window's live IME inset in applyWindowInsets.
   */
  private val animatedImeInsetsByView = mutableMapOf<View, Insets>()
  /**
   * Pre-draw guards used below API 30, kept by container so detachViewportGuard can remove exactly
   * the listener it added.
   */
  private val viewportPreDrawListeners = mutableMapOf<View, ViewTreeObserver.OnPreDrawListener>()

  /**
   * Only on API 30 and above, once per container, and only when a channel name exists. The value
   * Insets.NONE is taken as the end of the animation; any other value is treated as a frame.
   */
  private fun ensureImeAnimationCallback(view: View) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    if (imeAnimationCallbackInstalled.contains(view)) return
    val channelName = channel?.getName() ?: return
    imeAnimationCallbackInstalled.add(view)
    KeyboardHeightBridge.registerViewportTarget(view) { imeInsets ->
      if (imeInsets == Insets.NONE) {
        onImeAnimationEnd(view, channelName)
      } else {
        onImeAnimationFrame(view, imeInsets, channelName)
      }
    }
  }

  /**
   * Stores the frame's insets before pushing, so applyWindowInsets reports the animated bottom
   * instead of the live one.
   */
  private fun onImeAnimationFrame(view: View, imeInsets: Insets, channelName: String) {
    KbLog.d("native onProgress ime.bottom=${imeInsets.bottom}")
    animatedImeInsetsByView[view] = imeInsets
    updateEngineViewportMetrics(view, channelName)
  }

  /**
   * Drops the stored value so the next push falls back to the window's own IME inset.
   */
  private fun onImeAnimationEnd(view: View, channelName: String) {
    KbLog.d("native onEnd ime animation")
    animatedImeInsetsByView.remove(view)
    updateEngineViewportMetrics(view, channelName)
  }

  private fun removeImeAnimationCallback(view: View) {
    imeAnimationCallbackInstalled.remove(view)
    KeyboardHeightBridge.unregisterViewportTarget(view)
    animatedImeInsetsByView.remove(view)
  }

  /**
   * Cancels the frame loop and the viewport guard, but not the IME registration;
   * onDropViewInstance removes that separately.
   */
  private fun stopViewportSync(view: View) {
    frameCallbacks.remove(view)?.let { Choreographer.getInstance().removeFrameCallback(it) }
    detachViewportGuard(view)
  }

  /**
   * On every frame the container is measured exactly at the resolved window size and laid out at
   * (0, 0), replacing whatever size its parent gave it. Margins are cleared and ancestor clipping
   * is disabled so the enlarged view is not offset or cut.
   */
  private fun layoutAndSync(view: View) {
    clearMargins(view)
    disableAncestorClipping(view)

    val (width, height) = resolveWindowSizeCached(view)
    if (width > 0 && height > 0) {
      view.measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
      )
      view.layout(0, 0, width, height)
    }

    val viewChannelName = channel?.getName() ?: return
    updateEngineViewportMetrics(view, viewChannelName)
    // Android 10 及以下：下一轮再强制推送一次。
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      // Below API 30 an extra forced push runs on the next main-loop turn, bypassing the snapshot
      // check.
      view.post { updateEngineViewportMetrics(view, viewChannelName, forceSync = true) }
    }
  }

  /**
   * The last size returned by resolveWindowSize for each container.
   */
  private val lastSyncedSize = mutableMapOf<View, Pair<Int, Int>>()
  /**
   * The last metrics pushed for each container; a push equal to this one is skipped unless it is
   * forced or the low-API path applies.
   */
  private val lastSyncedViewport = mutableMapOf<View, ViewportSnapshot>()

  /** 用于跳过与上次相同的 viewport 推送。 */
  private data class ViewportSnapshot(
    val width: Int,
    val height: Int,
    val devicePixelRatio: Float,
    val viewPaddingTop: Int,
    val viewPaddingRight: Int,
    val viewPaddingBottom: Int,
    val viewPaddingLeft: Int,
    val viewInsetTop: Int,
    val viewInsetRight: Int,
    val viewInsetBottom: Int,
    val viewInsetLeft: Int
  )

  // 记录哪些 parentView 已经禁用过 clipping，避免重复调用
  private val ancestorClippingDisabled = mutableSetOf<View>()

  /**
   * The cache is hit only when the actual parent or view size equals the last resolved size.
   * Otherwise the size is resolved again.
   */
  private fun resolveWindowSizeCached(view: View): Pair<Int, Int> {
    val parentView = view.parent as? View
    val actualW = parentView?.width?.takeIf { it > 0 } ?: view.width.takeIf { it > 0 } ?: 0
    val actualH = parentView?.height?.takeIf { it > 0 } ?: view.height.takeIf { it > 0 } ?: 0

    val last = lastSyncedSize[view]
    if (last != null && actualW == last.first && actualH == last.second) {
      return last
    }
    val resolved = resolveWindowSize(view)
    // A changed size also discards the last viewport snapshot, so the next push to the engine is
    // never skipped as a duplicate.
    if (last != null && last != resolved) {
      lastSyncedViewport.remove(view)
      val (lw, lh) = last
      val (rw, rh) = resolved
      KbLog.d("[viewport-size] changed ${lw}x$lh -> ${rw}x$rh parent=${parentView?.width}x${parentView?.height} view=${view.width}x${view.height}")
    }
    lastSyncedSize[view] = resolved
    return resolved
  }

  /**
   * The parent's size is preferred, then the view's own. In multi-window mode the actual size is
   * used as is. In fullscreen, each side takes the larger of the actual size and the window bounds
   * (API 30+) or the real display size. For example, a parent of 1080x2200 with window bounds of
   * 1080x2400 resolves to 1080x2400.
   */
  private fun resolveWindowSize(view: View): Pair<Int, Int> {
    val parentView = view.parent as? View
    val actualW = parentView?.width?.takeIf { it > 0 } ?: view.width.takeIf { it > 0 } ?: 0
    val actualH = parentView?.height?.takeIf { it > 0 } ?: view.height.takeIf { it > 0 } ?: 0
    val isMultiWindow = getActivity()?.isInMultiWindowMode == true

    if(actualW > 0 && actualH > 0) {
      if(isMultiWindow) {
        KbLog.d("[viewport-size] multiwindow parent=${actualW}x${actualH}")
        return Pair(actualW, actualH)
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val windowBounds = getActivity()?.windowManager?.currentWindowMetrics?.bounds
          if (windowBounds != null) {
            val finalW = maxOf(actualW, windowBounds.width())
            val finalH = maxOf(actualH, windowBounds.height())
            KbLog.d(
              "[viewport-size] fullscreen parent=${actualW}x${actualH} windowBounds=${windowBounds.width()}x${windowBounds.height()} chosen=${finalW}x${finalH}"
            )
            return Pair(finalW, finalH)
          }
      } else {
        val realSize = resolveRealDisplaySize(view)
        if (realSize != null) {
          val finalW = maxOf(actualW, realSize.first)
          val finalH = maxOf(actualH, realSize.second)
          KbLog.d("[viewport-size] fullscreen(low) parent=${actualW}x${actualH} real=${realSize.first}x${realSize.second} chosen=${finalW}x${finalH}"
          )
          return Pair(finalW, finalH)
        }
      }
      return Pair(actualW, actualH)
    }

    // No laid-out size is available yet, so the whole window bounds are used, or the display
    // metrics as a last resort.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val windowBounds = getActivity()?.windowManager?.currentWindowMetrics?.bounds
      if (windowBounds != null) return Pair(windowBounds.width(), windowBounds.height())
    }

    val metrics = view.resources.displayMetrics
    return Pair(metrics.widthPixels, metrics.heightPixels)
  }

  /** 低版本：读取屏幕真实尺寸。 */
  private fun resolveRealDisplaySize(view: View): Pair<Int, Int>? {
    // Tries the activity's default display, then the view's display. A null result, or a zero
    // width or height, tells the caller to keep the actual size.
    @Suppress("DEPRECATION")
    val display = getActivity()?.windowManager?.defaultDisplay ?: view.display ?: return null
    val metrics = DisplayMetrics()
    @Suppress("DEPRECATION")
    display.getRealMetrics(metrics)
    return if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
      Pair(metrics.widthPixels, metrics.heightPixels)
    } else {
      null
    }
  }

  /**
   * Width and height fall back from the laid-out size to the measured size to the display size.
   * Device pixel ratio is the display density. On API 30+ the keyboard height is published in dp
   * on every call, before the duplicate check; for example, 840 px at density 2.625 gives 320 dp.
   * Any exception, including one from the engine, is logged rather than thrown into the frame
   * loop.
   */
  private fun updateEngineViewportMetrics(
    containerView: View,
    channelName: String,
    forceSync: Boolean = false
  ) {
    try {
      val engine = FlutterEngineCache.getInstance().get(channelName) ?: return
      val dm = containerView.resources.displayMetrics
      val metrics = FlutterRenderer.ViewportMetrics()
      metrics.width = containerView.width.takeIf { it > 0 } ?: containerView.measuredWidth.takeIf { it > 0 } ?: dm.widthPixels
      metrics.height = containerView.height.takeIf { it > 0 } ?: containerView.measuredHeight.takeIf { it > 0 } ?: dm.heightPixels
      metrics.devicePixelRatio = dm.density

      val keyboardBottom = applyWindowInsets(metrics, containerView)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        channel?.publishKeyboardHeightDp(keyboardBottom.toDouble() / dm.density)
      }

      val snapshot = ViewportSnapshot(
        width = metrics.width,
        height = metrics.height,
        devicePixelRatio = metrics.devicePixelRatio,
        viewPaddingTop = metrics.viewPaddingTop,
        viewPaddingRight = metrics.viewPaddingRight,
        viewPaddingBottom = metrics.viewPaddingBottom,
        viewPaddingLeft = metrics.viewPaddingLeft,
        viewInsetTop = metrics.viewInsetTop,
        viewInsetRight = metrics.viewInsetRight,
        viewInsetBottom = metrics.viewInsetBottom,
        viewInsetLeft = metrics.viewInsetLeft
      )
      // Duplicates are skipped only when the push is not forced and the low-API path does not
      // apply; in those cases every call reaches the engine.
      if (!forceSync && !LowApiViewportHelper.isLowApi() && lastSyncedViewport[containerView] == snapshot) {
        return
      }
      lastSyncedViewport[containerView] = snapshot

      KbLog.d("viewport→engine w=${metrics.width} h=${metrics.height} padB=${metrics.viewPaddingBottom} " +
          "insetB=${metrics.viewInsetBottom} imePx=$keyboardBottom imeAnim=${animatedImeInsetsByView[containerView] != null} force=$forceSync")
      engine.renderer.setViewportMetrics(metrics)
    } catch (e: Exception) {
      Log.e(TAG, "updateEngineViewportMetrics error", e)
    }
  }

  /**
   * Fills the padding fields and returns the IME bottom inset in pixels. Below API 30 it uses the
   * stable-inset path and always returns 0. A container with no window insets returns 0 after the
   * padding is set.
   */
  private fun applyWindowInsets(
    metrics: FlutterRenderer.ViewportMetrics,
    containerView: View
  ): Int {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      applyLowApiViewportPadding(metrics, containerView)
      return 0
    }

    val stickyKey = System.identityHashCode(containerView)
    val systemBars = resolveSystemBarsInsets(containerView)

    // The top value passes through the helper under a per-container sticky key, the same key
    // onDropViewInstance clears.
    metrics.viewPaddingTop = LowApiViewportHelper.resolveStableStatusBarTopPx(
      containerView.context,
      systemBars.top,
      stickyKey
    )
    metrics.viewPaddingRight = systemBars.right
    metrics.viewPaddingBottom = systemBars.bottom
    metrics.viewPaddingLeft = systemBars.left

    val windowInsets = resolveWindowInsetsSource(containerView) ?: return 0
    val animatedIme = animatedImeInsetsByView[containerView]
    // An animated IME value, while present, takes priority over the window's current IME inset.
    return animatedIme?.bottom ?: windowInsets.getInsets(WindowInsets.Type.ime()).bottom
  }

  /**
   * Asks for systemBars plus displayCutout, ignoring visibility. The activity's decor insets win
   * whenever their top or bottom is nonzero, and left and right come from the container only when
   * those are positive. For example, activity (0, 72, 0, 48) with container (30, 0, 0, 0) gives
   * (30, 72, 0, 48).
   */
  private fun resolveSystemBarsInsets(containerView: View): android.graphics.Insets {
    val insetsType = WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
    val fromActivity = getActivity()?.window?.decorView?.rootWindowInsets
      ?.getInsetsIgnoringVisibility(insetsType)
    val fromContainer = containerView.rootWindowInsets?.getInsetsIgnoringVisibility(insetsType)

    if (fromActivity != null && (fromActivity.top > 0 || fromActivity.bottom > 0)) {
      val baseLeft = if (fromContainer?.left ?: 0 > 0) fromContainer!!.left else fromActivity.left
      val baseRight = if (fromContainer?.right ?: 0 > 0) fromContainer!!.right else fromActivity.right
      return android.graphics.Insets.of(baseLeft, fromActivity.top, baseRight, fromActivity.bottom)
    }

    return fromContainer ?: fromActivity ?: android.graphics.Insets.NONE
  }

  /** Android 10 及以下：顶栏用状态栏高度，底部用粘性稳定 inset，超出部分记为 viewInsetBottom。 */
  @Suppress("DEPRECATION")
  private fun applyLowApiViewportPadding(
    metrics: FlutterRenderer.ViewportMetrics,
    containerView: View
  ) {
    // The top padding always comes from the status-bar height, whether or not any insets are
    // available.
    metrics.viewPaddingTop = LowApiViewportHelper.statusBarHeightPx(containerView.context)

    val containerInsets = containerView.rootWindowInsets
    val activityInsets = getActivity()?.window?.decorView?.rootWindowInsets

    if (containerInsets == null && activityInsets == null) {
      metrics.viewPaddingLeft = 0
      metrics.viewPaddingRight = 0
      metrics.viewPaddingBottom = 0
      metrics.viewInsetTop = 0
      metrics.viewInsetRight = 0
      metrics.viewInsetBottom = 0
      metrics.viewInsetLeft = 0
      return
    }

    // The container's stable insets are preferred, then the activity's, then 0.
    metrics.viewPaddingLeft = containerInsets?.stableInsetLeft ?: activityInsets?.stableInsetLeft ?: 0
    metrics.viewPaddingRight = containerInsets?.stableInsetRight ?: activityInsets?.stableInsetRight ?: 0

    // The larger stable bottom of the two sources is passed through the helper under an
    // activity-wide sticky key.
    val rawStableBottom = maxOf(
      containerInsets?.stableInsetBottom ?: 0,
      activityInsets?.stableInsetBottom ?: 0
    )
    val stableBottom = LowApiViewportHelper.resolveStickyNavBarBottomPx(
      rawStableBottom,
      activityStickyKey(containerView)
    )
    metrics.viewPaddingBottom = stableBottom

    val systemBottom = maxOf(
      containerInsets?.systemWindowInsetBottom ?: 0,
      activityInsets?.systemWindowInsetBottom ?: 0
    )
    // Only the part of the system window bottom beyond the stable bottom becomes viewInsetBottom.
    // For example, system 900 with stable 126 gives 774, and system 100 with stable 126 gives 0.
    val bottomExcess = (systemBottom - stableBottom).coerceAtLeast(0)

    metrics.viewInsetTop = 0
    metrics.viewInsetRight = 0
    // system 底部 inset 超出稳定底栏的部分
    metrics.viewInsetBottom = bottomExcess
    metrics.viewInsetLeft = 0
  }

  /**
   * Keyed by the activity when one exists, so every container in the same activity shares one
   * sticky value.
   */
  private fun activityStickyKey(containerView: View): Int {
    val activity = getActivity()
    return if (activity != null) System.identityHashCode(activity) else System.identityHashCode(containerView)
  }

  /**
   * The container's own insets are preferred, with the activity decor view's insets as the
   * fallback.
   */
  private fun resolveWindowInsetsSource(containerView: View): WindowInsets? {
    return containerView.rootWindowInsets
      ?: getActivity()?.window?.decorView?.rootWindowInsets
  }

  // ==================== Helpers ====================

  private fun isContainerReady(parentView: ViewGroup): Boolean {
    // A container with zero width or height is never ready. On the low-API path a size is enough.
    // Otherwise any insets source, or a positive status-bar height, is also required.
    if (parentView.width <= 0 || parentView.height <= 0) return false
    if (LowApiViewportHelper.isLowApi()) return true
    return parentView.rootWindowInsets != null
      || getActivity()?.window?.decorView?.rootWindowInsets != null
      || LowApiViewportHelper.statusBarHeightPx(parentView.context) > 0
  }

  private fun getActivity(): FragmentActivity? {
    return reactContext.currentActivity as? FragmentActivity
  }

  private fun isActivityValid(): Boolean {
    val activity = getActivity() ?: return false
    return !activity.isFinishing && !activity.isDestroyed
  }

  /** Activity 已销毁或 React 实例已卸载时返回 true */
  private fun isActivityDestroyed(): Boolean {
    // Unlike isActivityValid, a missing activity counts as destroyed here, and so does an inactive
    // React instance.
    val activity = getActivity() ?: return true
    return activity.isFinishing || activity.isDestroyed || !reactContext.hasActiveCatalystInstance()
  }

  /**
   * 清除 view 的 margin。
   */
  private fun clearMargins(view: View) {
    // layoutParams is reassigned only when some margin is nonzero, so the per-frame call does not
    // request a layout on every frame.
    val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
    if (params.leftMargin != 0 || params.rightMargin != 0 || params.topMargin != 0 || params.bottomMargin != 0) {
      params.setMargins(0, 0, 0, 0)
      view.layoutParams = params
    }
  }

  /**
   * 向上禁用 view 的祖先 ViewGroup 的 clipChildren 和 clipToPadding。
   */
  private fun disableAncestorClipping(view: View) {
    // Walks up to the top-level ViewGroup and stops at the first parent that is not a ViewGroup.
    var current = view
    while(true) {
      val parent = current.parent as? ViewGroup ?: break
      parent.apply {
        clipChildren = false
        clipToPadding = false
      }
      current = parent
    }
  }

  // === Thread-safe fragment tag access ===

  private val viewIdToFragmentTag = mutableMapOf<Int, String>()

  /**
   * These accessors take the lock for each single map or list operation.
   */
  private fun getFragmentTag(viewId: Int): String? = synchronized(fragmentOperationLock) {
    viewIdToFragmentTag[viewId]
  }

  private fun putFragmentTag(viewId: Int, tag: String) = synchronized(fragmentOperationLock) {
    viewIdToFragmentTag[viewId] = tag
  }

  private fun removeFragmentTag(viewId: Int): String? = synchronized(fragmentOperationLock) {
    viewIdToFragmentTag.remove(viewId)
  }

  private fun addPendingRemoveFragmentId(viewId: Int) = synchronized(fragmentOperationLock) {
    pendingRemoveFragmentIds.add(viewId)
  }

  private fun removePendingRemoveFragmentId(viewId: Int) = synchronized(fragmentOperationLock) {
    pendingRemoveFragmentIds.remove(viewId)
  }

  /**
   * 一次事务批量清理所有 pending 的 fragment
   */
  private fun cleanupPendingFragments(fragmentManager: FragmentManager) {
    // The pending ids are copied and cleared under the lock, then all fragments are removed in one
    // synchronous transaction. Ids without a recorded tag are discarded without any fragment being
    // removed.
    val toClean: List<Int> = synchronized(fragmentOperationLock) {
      if (pendingRemoveFragmentIds.isEmpty()) return
      val list = pendingRemoveFragmentIds.toList()
      pendingRemoveFragmentIds.clear()
      list
    }

    val transaction = fragmentManager.beginTransaction()
    for (viewId in toClean) {
      // The tag is read and then removed in separate locked calls, so each lookup briefly takes
      // the lock again.
      val tag = getFragmentTag(viewId)
      if (tag != null) {
        fragmentManager.findFragmentByTag(tag)?.let { transaction.remove(it) }
        removeFragmentTag(viewId)
      }
    }
    transaction.commitNowAllowingStateLoss()
  }

  /**
   * 清理可能存在的孤立 fragment
   */
  private fun removeOrphanedFragment(fragmentManager: FragmentManager, viewId: Int) {
    // Falls back to the id's decimal string when no tag is recorded. This matches the tag that
    // createFlutterFragmentOnMainThread assigns.
    val tag = getFragmentTag(viewId)
    val existingFragment = fragmentManager.findFragmentByTag(
      tag ?: viewId.toString()
    )
    if (existingFragment != null) {
      fragmentManager.beginTransaction()
        .remove(existingFragment)
        .commitNowAllowingStateLoss()
    }
  }

  /**
   * The retry limits below allow at most 10 retries spaced 200 ms apart. A failed immediate
   * removal is retried once, 100 ms later.
   */
  private companion object {
    const val TAG = "BaseViewManager"
    const val COMMAND_CREATE = "create"

    const val FRAGMENT_REMOVAL_DELAY_MS = 100L
    const val FRAGMENT_RETRY_MAX = 10
    const val FRAGMENT_RETRY_DELAY_MS = 200L
  }
}
