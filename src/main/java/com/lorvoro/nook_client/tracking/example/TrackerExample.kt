/*
 * Shows how app code sets up and uses Tracker: it initializes once with a TrackerConfig and a
 * vendor list, sends events by name with optional parameters, and switches reporting and vendor
 * debug logging on or off.
 */
package com.lorvoro.nook_client.tracking.example

import android.content.Context
import com.lorvoro.nook_client.baselib.tracking.BehaviorVendorIntegration
import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.baselib.tracking.TrackerConfig

fun exampleTrackerInit(
    appContext: Context,
    userIdProvider: () -> String,
    enabled: Boolean,
    vendors: List<BehaviorVendorIntegration>,
) {
    // This guard makes a repeated call do nothing, so a later call with different vendors or a
    // different enabled value is ignored instead of reconfiguring Tracker.
    if (Tracker.isInitialized()) {
        return
    }
    Tracker.init(
        TrackerConfig(
            appContext,
            userIdProvider,
            enabled,
            behaviorVendors = vendors,
        )
    )
}

// -----------------------------------------------------------------------------
// 埋点打点方式（统一入口：Tracker.track / Tracker.trackWithThirdPartyVendors）
// -----------------------------------------------------------------------------

/** 仅事件名 */
fun exampleTrackEventNameOnly() {
    // Only a name is passed, so the call relies on the default that Tracker.track provides for
    // trackParams.
    Tracker.track(trackName = "screen_home_view")
}

/** 事件名 + 动态键值属性 Map（自定义上报字段） */
fun exampleTrackWithParams() {
    // timestamp_ms is read when the call runs, giving a Long in epoch milliseconds; the values may
    // mix types because the map is typed by the caller.
    Tracker.track(
        trackName = "button_click",
        trackParams = mapOf(
            "screen" to "settings",
            "element_id" to "logout",
            "timestamp_ms" to System.currentTimeMillis(),
        ),
    )
}

/** 与 [Tracker.track] 参数相同，额外直送第三方行为 Vendor（如 U-App） */
fun exampleTrackWithThirdPartyVendors() {
    // Use this instead of track when the event must also reach the behavior vendors passed to
    // TrackerConfig at init.
    Tracker.trackWithThirdPartyVendors(
        trackName = "promo_banner_expose",
        trackParams = mapOf("placement" to "home_top"),
    )
}

// -----------------------------------------------------------------------------
// 埋点相关开关
// -----------------------------------------------------------------------------

/**
 * 用户可控的「是否允许上报」：同意后 `true`，撤回时 `false`。
 */
fun exampleToggleAfterPrivacy(enabled: Boolean) {
    // This runs whenever the user's consent changes, so it may be called many times after init
    // with alternating values.
    Tracker.setEnabled(enabled)
}

/**
 * 透传给第三方行为 Vendor 的调试日志开关。
 */
fun exampleToggleVendorDebug(enabled: Boolean) {
    Tracker.setVendorDebugModeEnabled(enabled)
}
