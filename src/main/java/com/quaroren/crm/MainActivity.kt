/*
 * Hosts a React Native app and keeps a Flutter engine running beside it in the same activity.
 * onCreate covers the window with a splash overlay, draws edge to edge, installs inset fixes for
 * the content root and native toolbars, takes or builds the Flutter engine and locks the font
 * scale to 1.0. The React side later calls hideStartupSplashOverlay. Back presses go to Flutter
 * first over a method channel, and permission and activity results go to Flutter plugins. The
 * lateinit engine is shared by all of these paths, so callbacks that may run before it exists
 * check isInitialized first.
 */
package com.quaroren.crm

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.swmansion.rnscreens.CustomToolbar
import com.quaroren.crm.bridge.base.LowApiViewportHelper
import com.quaroren.crm.logging.ExternalLogWriter
import expo.modules.ReactActivityDelegateWrapper
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import kotlin.math.max

class MainActivity : ReactActivity() {

  private companion object {
    /**
     * Kept in the companion, so it lasts for the whole process: if the activity is recreated,
     * showStartupSplashOverlay returns early and the splash is not shown a second time.
     */
    private var hasShownStartupSplashOverlayInProcess = false
  }

  /**
   * Assigned only in initializeFlutterEngine during onCreate. The later lifecycle and result
   * callbacks check isInitialized before they use it.
   */
  private lateinit var flutterEngine: FlutterEngine
  private val CHANNEL = "com.quaroren.crm/flutter_back"
  private val FLUTTER_ENGINE_ID = "quaroren_flutter_engine"
  /**
   * A back press is dropped while a Flutter reply is pending, or within 350 ms of the last
   * accepted press. For example, a press at t=1000 is accepted, one at t=1200 is dropped (200 <
   * 350), and one at t=1400 is accepted if Flutter has answered by then.
   */
  private var isBackPressProcessing = false
  private var lastBackPressTime = 0L
  private val BACK_PRESS_DEBOUNCE_DELAY = 350L // 防抖延迟时间（毫秒）

  /**
   * Written by the channel messages flutterPageOpened and flutterPageClosed, and by
   * startFlutterActivity.
   */
  private var isInFlutterPage = false
  private var startupSplashOverlay: View? = null
  private var currentLocale: Locale? = null
  /**
   * Makes sure the global layout listener is added only once, even though
   * installNativeHeaderInsetFix runs on every onResume.
   */
  private var nativeHeaderInsetListenerInstalled = false

  /**
   * Converts 8 dp to pixels, rounded to nearest: at density 2.75 this gives 22 + 0.5 = 22.5, which
   * truncates to 22 px.
   */
  private fun getLowApiHeaderExtraTopPaddingPx(): Int =
    (resources.displayMetrics.density * 8 + 0.5f).toInt()

  override fun onCreate(savedInstanceState: Bundle?) {
    // 设置启动主题，并以 null 调用父类 onCreate
    setTheme(R.style.AppTheme)
    // Passing null drops any saved instance state, so the activity always builds its view
    // hierarchy from scratch and never restores fragments.
    super.onCreate(null)

    // Called first so the overlay is in the decor view before anything else draws. It stays until
    // hideStartupSplashOverlay removes it.
    showStartupSplashOverlay()
    ExternalLogWriter.info(this, "MainActivity", "MainActivity.onCreate, pid=${Process.myPid()}")
    configureImmersiveWindow()
    overlayContentToStatusBar()
    installNativeHeaderInsetFix()

    // 初始化 Flutter 引擎
    initializeFlutterEngine()

    // 锁定字号为 1.0
    val configuration = Configuration(resources.configuration)
    // Copies the configuration with fontScale forced to 1.0, so system font size settings do not
    // resize the UI. onConfigurationChanged repeats this for later changes.
    if (configuration.fontScale != 1.0f) {
        configuration.fontScale = 1.0f
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
    // Runs after initializeFlutterEngine, so both managers already hold the engine when they
    // receive the activity.
    GlobalChannelManager.setActivity(this)
    SystemGestureChannelManager.setActivity(this)
    // Placed after engine setup, because the refresh does nothing until flutterEngine is
    // initialized.
    refreshLowApiFlutterViewport()
    // 记录当前语言，用于检测语言变更
    try {
        // Saves the primary locale so onConfigurationChanged can compare against it. Any exception
        // falls back to the JVM default.
        currentLocale = resources.configuration.locales[0]
    } catch (e: Exception) {
        currentLocale = Locale.getDefault()
    }
  }

  override fun onResume() {
    super.onResume()
    // Applied again on resume. The header fix returns at once after its first install.
    overlayContentToStatusBar()
    installNativeHeaderInsetFix()
    refreshLowApiFlutterViewport()
  }

  /**
   * 配置沉浸式窗口，允许应用内容绘制到系统栏区域，顶部状态栏使用深色图标。
   */
  private fun configureImmersiveWindow() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false)
    }

    WindowCompat.setDecorFitsSystemWindows(window, false)

    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isNavigationBarContrastEnforced = false
    }

    val decorView = window.decorView
    val insetsController = WindowCompat.getInsetsController(window, decorView)!!
    // Light status bar appearance means dark icons, which stay readable over the transparent,
    // edge-to-edge background.
    insetsController.isAppearanceLightStatusBars = true
    insetsController.systemBarsBehavior =
      WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    insetsController.show(WindowInsetsCompat.Type.statusBars())
  }

  /**
   * 给窗口背景设置 splashscreen_background 纯色，供应用启动完全加载后使用。
   */
  private fun applySolidWindowBackground() {
    // Runs only after the splash overlay is removed, so the window shows this color instead of the
    // launch background.
    val solidColor = ContextCompat.getColor(this, R.color.splashscreen_background)
    window?.setBackgroundDrawable(ColorDrawable(solidColor))
    window?.decorView?.setBackgroundColor(solidColor)
  }

  private fun overlayContentToStatusBar() {
    val content = findViewById<ViewGroup>(android.R.id.content) ?: return
    // For each direct child of the content root that has margin params, clears the top margin and
    // sets negative side margins equal to the navigation bar insets. A 48 px bar on the left gives
    // leftMargin = -48, so the content extends under it. The insets are returned unconsumed, so
    // child views still receive them.
    ViewCompat.setOnApplyWindowInsetsListener(content) { _, insets ->
      val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
      for (i in 0 until content.childCount) {
        val child = content.getChildAt(i)
        (child.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
          topMargin = 0
          leftMargin = -navBars.left
          rightMargin = -navBars.right
          child.layoutParams = this
        }
      }
      insets
    }
    // Triggers an inset pass right away, so the listener also runs for the current layout.
    ViewCompat.requestApplyInsets(content)
  }

  /**
   * 在每次布局后遍历整个视图树，为 CustomToolbar 补足不小于状态栏高度的顶部内边距；
   * 低版本系统上额外增加少量间距。
   */
  private fun installNativeHeaderInsetFix() {
    if (nativeHeaderInsetListenerInstalled) return
    val decorView = window?.decorView as? ViewGroup ?: return
    nativeHeaderInsetListenerInstalled = true
    // The listener runs after every layout pass, and the post covers the first frame. Both walk
    // the whole decor tree.
    decorView.viewTreeObserver.addOnGlobalLayoutListener { applyNativeHeaderInset(decorView) }
    decorView.post { applyNativeHeaderInset(decorView) }
  }

  private fun applyNativeHeaderInset(view: View) {
    val statusBarTop = LowApiViewportHelper.statusBarHeightPx(this)
    // If the status bar height is zero or less, nothing is adjusted.
    if (statusBarTop <= 0) return
    val lowApi = LowApiViewportHelper.isLowApi()
    // Example: a 72 px status bar on a low-API device at density 3 gives 72 + 24 = 96 px.
    val targetTop = statusBarTop + if (lowApi) getLowApiHeaderExtraTopPaddingPx() else 0
    if (view is CustomToolbar) {
      // Padding only ever grows. After one change the padding equals the target, so the
      // requestLayout it causes does not lead to another change on the next layout pass.
      val nextTop = max(view.paddingTop, targetTop)
      if (view.paddingTop != nextTop) {
        view.setPadding(view.paddingLeft, nextTop, view.paddingRight, view.paddingBottom)
        view.requestLayout()
      }
    }
    // Recurses through every descendant, so each layout pass costs time in proportion to the size
    // of the view tree.
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) applyNativeHeaderInset(view.getChildAt(i))
    }
  }

  /**
   * 动态添加覆盖视图来显示启动图，React 侧准备好后隐藏
   */
  private fun showStartupSplashOverlay() {
    // The process flag blocks a second splash across activity instances, and the field blocks a
    // second one within this instance.
    if (hasShownStartupSplashOverlayInProcess) {
      return
    }

    if (startupSplashOverlay != null) {
      return
    }

    val contentRoot = window?.decorView as? ViewGroup ?: return

    val overlay = FrameLayout(this).apply {
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
      // Because the overlay is clickable and focusable, touches and focus cannot reach the React
      // views beneath it.
      isClickable = true
      isFocusable = true

      addView(
        ImageView(this@MainActivity).apply {
          layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
          )
          setImageResource(R.drawable.splashscreen_image)
          // FIT_XY stretches the image to fill the whole overlay and ignores its aspect ratio.
          scaleType = ImageView.ScaleType.FIT_XY
        }
      )
    }

    // Added last to the decor view, so it draws above the content root.
    contentRoot.addView(overlay)
    startupSplashOverlay = overlay
    hasShownStartupSplashOverlayInProcess = true
  }

  fun setNavigationBarContrastEnforced(enforced: Boolean) {
    // Does nothing below API 29. runOnUiThread lets callers on other threads change the window.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return
    }

    runOnUiThread {
      window.isNavigationBarContrastEnforced = enforced
    }
  }

  fun setNavigationBarColor(color: Int) {
    runOnUiThread {
      window.navigationBarColor = color
    }
  }

  /**
   * Calling it again, as onDestroy does, removes nothing more but applies the solid background
   * again.
   */
  fun hideStartupSplashOverlay() {
    runOnUiThread {
      startupSplashOverlay?.let { overlay ->
        (overlay.parent as? ViewGroup)?.removeView(overlay)
      }
      startupSplashOverlay = null
      // 移除启动图覆盖层后为窗口铺纯色背景
      applySolidWindowBackground()
    }
  }

/**
 * 初始化 Flutter 引擎
 * 优先使用 SharedManager 创建的引擎
 */
  private fun initializeFlutterEngine() {
    // Looks up an engine that another component may have cached under this key. The fallback
    // caches its own engine under the same key, so later lookups find it.
    val cacheKey = "flutterModuleRn.mainChannel"
    val existingEngine = FlutterEngineCache.getInstance().get(cacheKey)

    if (existingEngine != null) {
      // 1. 使用 SharedManager 创建的引擎
      ExternalLogWriter.info(this, "MainActivity", "使用缓存 FlutterEngine: $cacheKey")
      flutterEngine = existingEngine
    } else {
      // 2. 降级方案：如果 SharedManager 还没初始化，创建新引擎
      Log.w("MainActivity", "⚠️ SharedManager 引擎未找到，创建新引擎")
      ExternalLogWriter.error(this, "MainActivity", "SharedManager 引擎未找到，降级创建新引擎")
      flutterEngine = FlutterEngine(this)
      // Prewarming happens before the Dart entrypoint starts.
      LowApiViewportHelper.prewarmEngine(this, flutterEngine)

      // Starts the Dart function mainEntryPoint from the app bundle, not the default main.
      flutterEngine.dartExecutor.executeDartEntrypoint(
        DartExecutor.DartEntrypoint(
          FlutterInjector.instance().flutterLoader().findAppBundlePath(),
          "mainEntryPoint"
        )
      )

      // 缓存引擎
      FlutterEngineCache.getInstance().put(cacheKey, flutterEngine)
    }

    // 初始化 GlobalChannelManager
    GlobalChannelManager.initialize(flutterEngine)
    SystemGestureChannelManager.initialize(flutterEngine)

    // 设置 MethodChannel 监听（用于页面生命周期）
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler { call, result ->
      when (call.method) {
        "flutterPageOpened" -> {
          isInFlutterPage = true
          result.success(true)
        }
        "flutterPageClosed" -> {
          isInFlutterPage = false
          result.success(true)
        }
        else -> result.notImplemented()
      }
    }

    // 缓存 Flutter Engine 以便 FlutterActivity 使用
    FlutterEngineCache.getInstance().put(FLUTTER_ENGINE_ID, flutterEngine)
  }

  private fun refreshLowApiFlutterViewport() {
    // Does nothing unless the device is low API and the engine exists.
    if (!LowApiViewportHelper.isLowApi() || !::flutterEngine.isInitialized) return
    LowApiViewportHelper.syncEngineFromContainer(this, flutterEngine, window.decorView)
  }

  override fun onBackPressed() {
    val currentTime = System.currentTimeMillis()

    // 防抖机制：避免重复处理返回键事件
    if (isBackPressProcessing || currentTime - lastBackPressTime < BACK_PRESS_DEBOUNCE_DELAY) {
      return
    }

    isBackPressProcessing = true
    lastBackPressTime = currentTime

    // 通知 Flutter 页面处理返回键
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
      .invokeMethod("onAndroidBackPressed", mapOf("timestamp" to System.currentTimeMillis()), object : MethodChannel.Result {
        // Only a reply of exactly true counts as handled by Flutter. false, null or any other
        // value fall through to the default back behavior.
        override fun success(result: Any?) {
          isBackPressProcessing = false
          // 如果 Flutter 页面不处理返回键，则执行默认行为
          if (result != true) {
            super@MainActivity.onBackPressed()
          }
        }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
          // Each reply path clears isBackPressProcessing, so later presses are accepted again
          // after Flutter answers.
          isBackPressProcessing = false
          ExternalLogWriter.error(this@MainActivity, "MainActivity", "Flutter 处理返回键出错: $errorCode $errorMessage")
          // 发生错误时执行默认返回行为
          super@MainActivity.onBackPressed()
        }
        override fun notImplemented() {
          isBackPressProcessing = false
          ExternalLogWriter.error(this@MainActivity, "MainActivity", "Flutter 未实现返回键处理")
          // Flutter 端未实现相关处理，执行默认返回行为
          super@MainActivity.onBackPressed()
        }
      })
  }

  /**
   * Opens a FlutterActivity attached to the cached engine under FLUTTER_ENGINE_ID, which
   * initializeFlutterEngine stored.
   */
  fun startFlutterActivity() {
    isInFlutterPage = true
    startActivity(
      FlutterActivity.withCachedEngine(FLUTTER_ENGINE_ID).build(this)
    )
  }

  override fun onDestroy() {
    // On the UI thread, runOnUiThread runs the removal right away, before super.onDestroy.
    hideStartupSplashOverlay()
    super.onDestroy()
    ExternalLogWriter.info(this, "MainActivity", "MainActivity.onDestroy")
    // 清理引擎缓存
    FlutterEngineCache.getInstance().remove(FLUTTER_ENGINE_ID)
    LowApiViewportHelper.clearActivityStickyInsets(this)
    // 通知 Flutter 引擎应用已分离
    if (::flutterEngine.isInitialized) {
      // Tells Dart the app is detached. The engine itself is not destroyed here and stays cached
      // under cacheKey, so the flutter_back handler, which holds this activity, is taken off it.
      MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler(null)
      flutterEngine.lifecycleChannel.appIsDetached()
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    ExternalLogWriter.info(this, "MainActivity", "onConfigurationChanged triggered")

    // 字号锁定：将 fontScale 强制重置为 1.0
    val lockedConfig = Configuration(newConfig)
    // The copy forced to 1.0 is what super, resources and broadcast receivers all see, so the font
    // lock also holds after runtime changes.
    lockedConfig.fontScale = 1.0f
    resources.updateConfiguration(lockedConfig, resources.displayMetrics)
    super.onConfigurationChanged(lockedConfig)

    // 发送广播通知配置变更
    val intent = Intent("onConfigurationChanged").apply {
      putExtra("newConfig", lockedConfig)
    }
    // Sends the locked Configuration, which is Parcelable, as the newConfig extra of the
    // broadcast.
    sendBroadcast(intent)

    try {
      val newLocale = lockedConfig.locales[0]
      val oldLocale = currentLocale

      // Compares only the language, so a change from en-US to en-GB is not logged, though
      // currentLocale is still updated.
      if (oldLocale != null && oldLocale.language != newLocale.language) {
        ExternalLogWriter.info(this, "MainActivity", "检测到语言变更: ${oldLocale.language} -> ${newLocale.language}")
      }

      currentLocale = newLocale
    } catch (e: Exception) {
      ExternalLogWriter.error(this, "MainActivity", "处理配置变更失败", e)
    }
  }

  override fun getResources(): Resources {
    return super.getResources()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Turns each result code into GRANTED or DENIED, in the same order as permissions, for the log
    // line.
    val grantedStr = grantResults.joinToString(prefix="[", postfix="]") { if (it == PackageManager.PERMISSION_GRANTED) "GRANTED" else "DENIED" }
    ExternalLogWriter.info(this, "MainActivity", "onRequestPermissionsResult requestCode=$requestCode perms=${permissions.joinToString()} results=$grantedStr")
    if (::flutterEngine.isInitialized) {
      val surface = flutterEngine.activityControlSurface
      // Forwarded so Flutter plugins that asked for permissions get their result.
      val handled = surface.onRequestPermissionsResult(requestCode, permissions, grantResults)
      ExternalLogWriter.info(this, "MainActivity", "Forwarded to Flutter: handled=$handled")
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    ExternalLogWriter.info(this, "MainActivity", "onActivityResult requestCode=$requestCode resultCode=$resultCode hasData=${data != null}")
    if (::flutterEngine.isInitialized) {
      val surface = flutterEngine.activityControlSurface
      // Passes the result on to Flutter plugins that started the activity. The returned flag is
      // only logged.
      val handled = surface.onActivityResult(requestCode, resultCode, data)
      ExternalLogWriter.info(this, "MainActivity", "onActivityResult forwarded to Flutter: handled=$handled")
    }
  }
  /**
   * Must match the component name that the JavaScript side registers.
   */
  override fun getMainComponentName(): String = "SaharaCRMApp"

  /**
   * Returns the instance of the [ReactActivityDelegate], wrapping a [DefaultReactActivityDelegate]
   * whose Fabric setting comes from [DefaultNewArchitectureEntryPoint].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          DefaultReactActivityDelegate(
              this,
              mainComponentName,
              // If you opted-in for the New Architecture, we enable the Fabric Renderer.
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ))
  }
}
