/*
 * Logs a fixed "APP_CHANNEL=default" line, then passes the application to VendorChannelRegister
 * for vendor offline-channel registration.
 */
package com.lorvoro.nook_client.bootstrap

import android.app.Application
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.push.vendor.VendorChannelRegister

/**
 * 厂商离线通道注册。
 */
object VendorPushBootstrap {
    private const val TAG = "VendorPush"

    fun registerVendorChannels(app: Application) {
        LogUtil.i(TAG, "registerVendorChannels APP_CHANNEL=default")
        VendorChannelRegister.register(app)
    }
}
