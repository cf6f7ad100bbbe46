/*
 * Stand-in for Flutter's FlutterPlugin, PluginRegistry and ActivityControlSurface. The control
 * surface keeps the permission and activity results handed to it for the engine's plugins.
 */
package io.flutter.embedding.engine.plugins

import android.content.Intent

interface FlutterPlugin

class PluginRegistry {
    private val plugins = mutableMapOf<Class<out FlutterPlugin>, FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        plugins[plugin.javaClass] = plugin
    }

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? = plugins[pluginClass]
}

class ActivityControlSurface {
    val permissionResults = mutableListOf<Triple<Int, List<String>, List<Int>>>()
    val activityResults = mutableListOf<Triple<Int, Int, Intent?>>()

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        permissionResults.add(Triple(requestCode, permissions.toList(), grantResults.toList()))
        return false
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        activityResults.add(Triple(requestCode, resultCode, data))
        return false
    }
}
