/*
 * Holds the IModule registry, keyed by each module's REACT_CLASS_NAME, and starts one Flutter
 * engine per entry. AppPackageExtensions reads the same map to build React Native modules. A
 * module's channel and its cached engine are set only in initEngine, so anything relying on either
 * needs initEngine to have run first.
 */
package com.quaroren.crm.bridge

import android.content.Context
import com.quaroren.crm.GlobalChannelManager
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.IModule
import com.quaroren.crm.bridge.base.LowApiViewportHelper
import com.quaroren.crm.bridge.chart.ChartModule
import com.quaroren.crm.bridge.economic_calendar.economicCalendarModule
import com.quaroren.crm.bridge.main.MainModule
import com.quaroren.crm.bridge.my.MyModule
import com.quaroren.crm.bridge.myChoies.MyChoiesModule
import com.quaroren.crm.bridge.position_order_list.PositionOrderListModule
import com.quaroren.crm.bridge.test.TestModule
import com.quaroren.crm.logging.ExternalLogWriter
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * 共享管理器 - 管理 RN 和 Flutter 的共享资源
 * 包括：所有模块（RNMainView）
 */
object SharedManager {
    /**
     * 所有需要注册的模块
     */
    val modules = mutableMapOf<String, IModule<*, *>>(
        MainModule.REACT_CLASS_NAME to MainModule(),
        ChartModule.REACT_CLASS_NAME to ChartModule(),
        MyModule.REACT_CLASS_NAME to MyModule(),
        MyChoiesModule.REACT_CLASS_NAME to MyChoiesModule(),
        TestModule.REACT_CLASS_NAME to TestModule(),
        economicCalendarModule.REACT_CLASS_NAME to economicCalendarModule(),
        PositionOrderListModule.REACT_CLASS_NAME to PositionOrderListModule(),
    )

    /**
     * 初始化所有 Flutter 引擎
     */
    fun initEngine(context: Context) {
        // Each of the seven entries gets its own engine, which runs the Dart entrypoint named by
        // getEntrance from the app bundle.
        modules.forEach {
            try {
                val flutterEngine = FlutterEngine(context)
                LowApiViewportHelper.prewarmEngine(context, flutterEngine)
                // Dart execution starts only after LowApiViewportHelper.prewarmEngine has been
                // given the engine.
                flutterEngine.dartExecutor.executeDartEntrypoint(
                    DartExecutor.DartEntrypoint(
                        FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                        it.value.getEntrance()
                    )
                )
                // The cache key is the channel name, not the map key, so a later entry with the
                // same channel name replaces the earlier engine in the cache.
                FlutterEngineCache.getInstance().put(it.value.getChannelName(), flutterEngine)
                
                val methodChannel = BaseChannel(
                    flutterEngine.dartExecutor.binaryMessenger,
                    it.value.getChannelName(),
                )
                // The channel is stored on the module before its handler is registered on the
                // engine's messenger.
                it.value.setChannel(methodChannel)
                methodChannel.registerMethodCallHandler()
                
                // 初始化全局 MethodChannel
                GlobalChannelManager.initialize(flutterEngine)
                
                ExternalLogWriter.info(context, "SharedManager", "FlutterEngine预热成功: key=${it.key}, channel=${it.value.getChannelName()}")
            } catch (e: Throwable) {
                ExternalLogWriter.error(context, "SharedManager", "FlutterEngine预热失败: key=${it.key}, channel=${it.value.getChannelName()}", e)
                // The failure is logged with the key and channel name, then rethrown. Rethrowing
                // ends the loop, so entries after the failing one get no engine or channel.
                throw e
            }
        }
    }
}
