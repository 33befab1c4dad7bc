/*
 * Turns a Scene, a TrackResult, a TrackPurpose and an optional extra map into one behavior event
 * and hands it to Tracker. Both public functions build the same property map through
 * buildTrackBehaviorParams and derive the event name from the scene and action names via
 * mergedBehaviorEventName. They differ only in which Tracker method receives the event.
 */
package com.lorvoro.nook_client.tracking

import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.baselib.tracking.mergedBehaviorEventName
import com.lorvoro.nook_client.tracking.model.Scene
import com.lorvoro.nook_client.tracking.model.TrackPurpose
import com.lorvoro.nook_client.tracking.model.TrackResult

/**
 * 行为日志便捷方法。
 *
 * 把 Scene / TrackResult / TrackPurpose / context 构造成一条行为事件，
 * 统一由 [com.lorvoro.nook_client.baselib.tracking.Tracker] 对外发送。
 *
 * 设计要点：
 * - 直接从 [com.lorvoro.nook_client.tracking.model.Scene] 取 sceneName/actionName/desc；
 * - 通过 [mergedBehaviorEventName] 生成 eventName；
 * - 使用 [buildTrackBehaviorParams] 保证参数结构在所有调用场景保持一致。
 */
fun trackBehavior(
    scene: Scene,
    result: TrackResult,
    purpose: TrackPurpose,
    context: Map<String, Any?> = emptyMap(),
) {
    val props = buildTrackBehaviorParams(scene, result, purpose, context)
    // Only the scene and action names reach the event name; the descriptions, the result and the
    // purpose travel only as properties.
    Tracker.track(mergedBehaviorEventName(scene.sceneName, scene.actionName), props)
}

/** 与 [trackBehavior] 参数一致，但额外直送第三方行为 Vendor（如 Umeng）。 */
fun trackBehaviorWithThirdPartyVendors(
    scene: Scene,
    result: TrackResult,
    purpose: TrackPurpose,
    context: Map<String, Any?> = emptyMap(),
) {
    val props = buildTrackBehaviorParams(scene, result, purpose, context)
    Tracker.trackWithThirdPartyVendors(
        mergedBehaviorEventName(scene.sceneName, scene.actionName),
        props,
    )
}

/**
 * 构造行为日志参数的唯一入口。
 *
 * 目标：
 *  1. 所有字段来源于传入的 [Scene]/[TrackResult]/[TrackPurpose]；
 *  2. context 作为扩展位，可按需追加。
 */
private fun buildTrackBehaviorParams(
    scene: Scene,
    result: TrackResult,
    purpose: TrackPurpose,
    context: Map<String, Any?>,
): Map<String, Any?> = buildMap {
    // The eight standard keys are written in a fixed order, and buildMap keeps that insertion
    // order in the returned map.
    put("scene", scene.sceneName)
    put("scene_desc", scene.sceneDesc)
    put("action", scene.actionName)
    put("action_desc", scene.actionDesc)
    put("result_code", result.code)
    put("result_desc", result.desc)
    put("purpose", purpose.code)
    put("purpose_desc", purpose.desc)
    // context is merged last, so a context key that matches a standard one replaces it; for
    // example, context mapOf("purpose" to "x") sends "x" as purpose instead of purpose.code.
    putAll(context)
}
