/*
 * Implements BehaviorVendorIntegration without doing any vendor work. Both setup methods and
 * onTrackDispatched have empty bodies, isVendorReady always returns false, and the debug-mode
 * override only defers to the interface default.
 */
package com.lorvoro.nook_client.tracking

import android.app.Application
import com.lorvoro.nook_client.baselib.tracking.BehaviorVendorIntegration

/**
 * SolarEngine 行为分析 SDK 集成（当前为空实现）。
 */
class SolarEngineBehaviorVendor : BehaviorVendorIntegration {
    fun preInit(application: Application) {
    }

    fun initializeVendorSdk(application: Application) {
    }

    override fun setVendorDebugModeEnabled(enabled: Boolean) {
        super.setVendorDebugModeEnabled(enabled)
    }

    override fun isVendorReady(): Boolean = false

    override fun onTrackDispatched(eventName: String, properties: Map<String, Any?>) {
    }
}
