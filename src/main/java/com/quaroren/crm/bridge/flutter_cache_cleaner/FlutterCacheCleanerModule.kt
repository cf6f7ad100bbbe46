/*
 * Native module FlutterCacheCleaner with two promise-based calls: one removes the listed engine
 * ids from FlutterEngineCache and resolves with how many it found, the other resolves the external
 * log file path.
 */
package com.quaroren.crm.bridge.flutter_cache_cleaner

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.quaroren.crm.logging.ExternalLogWriter
import io.flutter.embedding.engine.FlutterEngineCache

class FlutterCacheCleanerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "FlutterCacheCleaner"
    }

    @ReactMethod
    fun clearFlutterEngineCache(promise: Promise) {
        try {
            val flutterEngineCache = FlutterEngineCache.getInstance()
            // The only id checked is the same string as MainModule's channel name; an id not
            // present in the cache is skipped and not counted.
            val cachedEngineIds = listOf("flutterModuleRn.mainChannel")
            var count = 0

            // 遍历所有缓存的Flutter引擎并清理
            for (id in cachedEngineIds) {
                val flutterEngine = flutterEngineCache.get(id)
                if (flutterEngine != null) {
                    Log.d("FlutterCacheCleaner", "Removing Flutter engine: $id")
                    flutterEngineCache.remove(id)
                    count++
                }
            }

            Log.d("FlutterCacheCleaner", "Flutter engine cache cleared, removed $count engines")
            ExternalLogWriter.info(reactApplicationContext, "FlutterCacheCleaner", "清理Flutter引擎缓存完成，移除数量: $count")
            // Resolves the number removed, for example 1 when the engine was cached and 0 when it
            // was not.
            promise.resolve(count)
        } catch (e: Exception) {
            Log.e("FlutterCacheCleaner", "Error clearing Flutter engine cache", e)
            ExternalLogWriter.error(reactApplicationContext, "FlutterCacheCleaner", "清理Flutter引擎缓存失败", e)
            promise.reject("CLEAR_CACHE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getCrashLogPath(promise: Promise) {
        val path = ExternalLogWriter.getLogFilePath(reactApplicationContext)
        // A null or empty path rejects with LOG_PATH_ERROR instead of resolving.
        if (!path.isNullOrEmpty()) {
            promise.resolve(path)
        } else {
            promise.reject("LOG_PATH_ERROR", "crash log path is unavailable")
        }
    }
}
