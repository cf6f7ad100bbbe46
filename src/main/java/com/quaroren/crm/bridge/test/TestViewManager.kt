/*
 * Registers the test view with a single emitted event name, onTap, and one string prop, data,
 * which is passed to setProp unchanged.
 */
package com.quaroren.crm.bridge.test

import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.quaroren.crm.bridge.base.BaseChannel
import com.quaroren.crm.bridge.base.BaseViewManager

class TestViewManager(reactContext: ReactApplicationContext, channel: BaseChannel?) :BaseViewManager(reactContext, channel) {
    override fun getName(): String = TestModule.REACT_CLASS_NAME

    override fun registerEvents(): List<String> {
        return listOf(
            "onTap"
        )
    }

    /**
     * Null is forwarded as is, so removing the prop on the JavaScript side reaches setProp as
     * null.
     */
    @ReactProp(name = "data")
    fun setData(root: FrameLayout?, data: String?) {
        super.setProp("data", data)
    }
}
