/*
 * Sets up the process-wide application. It builds the React Native host from the autolinked
 * packages plus two added ones. onCreate then installs logging and loads React Native, measures
 * the status and navigation bars in dp into SYSTEM_INFO, and starts the shared engine. After that
 * it forces light mode, notifies Expo lifecycle listeners and registers orientation tracking. The
 * companion object holds the live instance and the pixel-size lookups that the private dp helpers
 * divide by screen density.
 */
package com.quaroren.crm

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.quaroren.crm.bridge.AppPackageExtensions
import com.quaroren.crm.bridge.SharedManager
import com.quaroren.crm.bridge.flutter_cache_cleaner.FlutterCacheCleanerPackage
import com.quaroren.crm.logging.ExternalLogWriter
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper
import org.wonday.orientation.OrientationActivityLifecycle

class MainApplication : Application(), ReactApplication {

  /**
   * Wrapped so Expo modules can hook the host; developer support is off, and the new architecture
   * and Hermes are switched on.
   */
  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            
            override fun getPackages(): MutableList<ReactPackage> {
              // Starts from the autolinked package list and copies it into a mutable list so the
              // two packages that are not autolinked can be appended.
              val packages = PackageList(this).packages
              // 手动添加需要的包
              return packages.toMutableList().apply {
                add(AppPackageExtensions())
                add(FlutterCacheCleanerPackage())
              }
            }

            override fun getJSMainModuleName(): String = "index"

            override val useDeveloperSupport: Boolean
              get() = false

            override val isNewArchEnabled: Boolean = true
            override val isHermesEnabled: Boolean = true
          })

  /**
   * Computed on each access by passing reactNativeHost to the wrapper, so the packages and flags
   * set above feed it.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  /**
   * 获取系统状态栏高度（dp为单位）
   */
  private fun getStatusBarHeight(): Float {
    val statusBarHeightPx = getStatusBarHeightPx(this)

    // A missing system dimen yields 0 px, which is returned as 0 dp rather than divided.
    if (statusBarHeightPx <= 0) {
        return 0f
    }

    // Pixels divided by density give dp; for example, 72 px at density 3.0 gives 24.0 dp.
    val density = resources.displayMetrics.density

    // 计算 dp 高度
    return statusBarHeightPx / density
  }

   /**
   * 获取导航栏高度（dp为单位）
   */
  private fun getNavigationBarHeight(): Float {
    val heightPx = getNavigationBarHeightPx(this)

    if (heightPx <= 0) {
      return 0f
    }

    val density = resources.displayMetrics.density
    return heightPx / density
  }

  companion object {
    /**
     * Set in onCreate and marked volatile so other threads see the assignment; it is null before
     * that, so getApplicationContext returns null too.
     */
    @Volatile
    var instance: MainApplication? = null
      private set

    /**
     * 获取 ApplicationContext
     */
    fun getApplicationContext(): Context? = instance?.applicationContext

    /**
     * 全局数据存储
     */
    val SYSTEM_INFO = mutableMapOf<String, Any?>()

    /**
     * 获取状态栏高度（像素）
     */
    fun getStatusBarHeightPx(context: Context): Int {
        // Looks the height up by name among the platform's own dimen resources; getIdentifier
        // returns 0 when no such resource exists, which is mapped to 0 px.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    /**
     * 获取导航栏高度（像素）
     */
    fun getNavigationBarHeightPx(context: Context): Int {
        val resourceId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }
  }

  override fun onCreate() {
    super.onCreate()
    // Assigned first so code run during the rest of onCreate can already reach the instance
    // through the companion.
    instance = this

    // Installed before any other startup step so it is in place if a later step throws.
    ExternalLogWriter.installGlobalExceptionHandler(this)
    ExternalLogWriter.info(this, "MainApplication", "MainApplication.onCreate start")

    // 初始化 React Native
    ReactNativeApplicationEntryPoint.loadReactNative(this)

    // 获取并打印状态栏高度
    val statusBarHeight = getStatusBarHeight()
    val navigationBarHeight = getNavigationBarHeight()
    Log.d("MainApplication", "onCreate: 状态栏高度 = $statusBarHeight, 导航栏高度 = $navigationBarHeight")
    
    // 存储状态栏高度到全局数据
    SYSTEM_INFO["SYSTEM_STATUS_BAR_HEIGHT"] = statusBarHeight
    // Heights are stored as Float dp values, not Int pixels; the log line below prints the runtime
    // type of the stored value.
    SYSTEM_INFO["SYSTEM_NAVIGATION_BAR_HEIGHT"] = navigationBarHeight
    Log.d("MainApplication", "SYSTEM_INFO 已设置: ${SYSTEM_INFO.keys}")
    Log.d("MainApplication", "SYSTEM_INFO[SYSTEM_STATUS_BAR_HEIGHT] = ${SYSTEM_INFO["SYSTEM_STATUS_BAR_HEIGHT"]} (类型: ${SYSTEM_INFO["SYSTEM_STATUS_BAR_HEIGHT"]?.javaClass?.simpleName})")

    // 初始化共享引擎
    SharedManager.initEngine(this)
    ExternalLogWriter.info(this, "MainApplication", "SharedManager.initEngine complete")
    
    // 设定默认的App主题为日间模式
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

    // Tells Expo modules the application was created, after the engine and the night mode are set.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
    
    WebView.setWebContentsDebuggingEnabled(false)

    // 监听 Activity 生命周期
    val orientationLifecycle = OrientationActivityLifecycle.getInstance()
    // Registered at the end of onCreate, so these callbacks see activity events from this point
    // on.
    registerActivityLifecycleCallbacks(orientationLifecycle)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Forwards configuration changes to Expo modules after the framework has handled them.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
