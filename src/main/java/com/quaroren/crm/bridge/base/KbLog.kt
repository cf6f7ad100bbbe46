/*
 * Debug logging under one tag; every call returns without logging while ENABLED, a compile-time
 * constant, is false, as it is here.
 */
package com.quaroren.crm.bridge.base

import android.util.Log

internal object KbLog {
    const val TAG = "FlutterKbTrace"

    const val ENABLED = false

    private val enabled: Boolean get() = ENABLED

    fun d(msg: String) {
        if (!enabled) return
        Log.d(TAG, msg)
    }

    fun w(msg: String) {
        if (!enabled) return
        Log.w(TAG, msg)
    }

    fun e(msg: String, t: Throwable? = null) {
        if (!enabled) return
        Log.e(TAG, msg, t)
    }
}
