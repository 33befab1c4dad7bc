package com.lorvoro.nook_client.baselib.tracking

/** 由 [TrackerConfig] 取出的运行期状态；[enabled] 可在运行中切换。 */
internal class TrackerRuntime(config: TrackerConfig) {
    val userIdProvider: () -> String = config.userIdProvider
    val clock: TrackingClock = config.clock
    val behaviorVendors: List<BehaviorVendorIntegration> = config.behaviorVendors

    @Volatile
    var enabled: Boolean = config.enabled
}
