/*
 * Scales layout density at runtime through the AutoSize library so dp values follow a 414dp-wide
 * design. init sets the width-based config once, and applyActivity applies that config to an
 * activity.
 */
package com.lorvoro.nook_client.baselib.screen

import android.app.Activity
import android.app.Application
import me.jessyan.autosize.AutoSize
import me.jessyan.autosize.AutoSizeConfig

/**
 * 屏幕适配：以设计稿宽度（dp）为基准，使用 [AutoSize] 在运行时等比换算 dp→px。
 * 在 [Application.onCreate] 调用 [init]。
 */
object ScreenAdapt {

    /** 设计稿宽度 dp */
    private const val DESIGN_WIDTH_DP = 414

    fun init(application: Application) {
        AutoSizeConfig.getInstance()
            .setLog(false)
            .setBaseOnWidth(true)
            .setDesignWidthInDp(DESIGN_WIDTH_DP)
    }

    fun applyActivity(activity: Activity) {
        // Converts using the global AutoSizeConfig, so it relies on init having set the 414dp
        // width basis first.
        AutoSize.autoConvertDensityOfGlobal(activity)
    }
}
