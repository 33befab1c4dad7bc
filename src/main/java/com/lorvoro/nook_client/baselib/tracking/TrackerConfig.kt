package com.lorvoro.nook_client.baselib.tracking

import android.content.Context

/**
 * 行为埋点初始化配置。
 *
 * @param appContext 应用上下文
 * @param userIdProvider 惰性获取 user_id 的函数
 * @param enabled 是否开启埋点
 * @param clock 本地业务时间戳的时间源；测试可注入固定值
 * @param behaviorVendors 第三方行为分析集成
 */
data class TrackerConfig(
    val appContext: Context,
    val userIdProvider: () -> String = { "" },
    val enabled: Boolean = true,
    val clock: TrackingClock = object : TrackingClock {
        override fun nowMillis(): Long = System.currentTimeMillis()
    },
    val behaviorVendors: List<BehaviorVendorIntegration> = emptyList(),
)
