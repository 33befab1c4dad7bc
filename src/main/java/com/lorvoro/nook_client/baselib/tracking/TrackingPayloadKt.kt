/*
 * Builds the vendor form of a TrackingPayload (an event name plus a flat snake_case field map) and
 * builds payloads for free-form named tracks. Event names, whether from an override or from scene
 * and action, are normalised the same way: letters are lowercased, digits are kept, each run of
 * other characters becomes one underscore, and the result is capped at 40 characters.
 */
@file:JvmName("TrackingPayloadKt")

package com.lorvoro.nook_client.baselib.tracking

private const val NAMED_TRACK_SCENE = "named_track"

private const val NAMED_TRACK_SCENE_DESC = ""

/**
 * The sanitized override is used whenever it is non-null, even if it sanitizes to an empty string;
 * only a null override falls back to scene_action.
 */
internal fun TrackingPayload.toVendorDispatch(): Pair<String, Map<String, Any?>> {
    val eventName = (vendorEventNameOverride?.let { sanitizeSingleVendorEventName(it) })
        ?: buildVendorEventName(scene, action)
    // Fixed keys come first, then context_desc only when it is non-blank, then each context entry
    // with a ctx_ prefix, so nested context ends up flat.
    val map = buildMap<String, Any?> {
        put("time", time)
        put("user_id", userId)
        put("scene", scene)
        put("scene_desc", sceneDesc)
        put("action", action)
        put("action_desc", actionDesc)
        put("result_code", resultCode)
        put("result_desc", resultDesc)
        put("purpose", purpose)
        put("purpose_desc", purposeDesc)
        contextDesc?.takeIf { it.isNotBlank() }?.let { put("context_desc", it) }
        // context 逐项铺平为 ctx_ 前缀字段
        context?.forEach { (k, v) ->
            put("ctx_$k", v)
        }
    }
    return eventName to map
}

/**
 * For example, "Order Paid!" gives order_paid, and " 9x--Y " gives 9x_y, because the separator run
 * before Y becomes one underscore.
 */
internal fun sanitizeSingleVendorEventName(raw: String): String {
    val sb = StringBuilder()
    var lastUnderscore = false
    for (ch in raw) {
        when {
            ch.isLetter() -> {
                // An underscore is written only before a kept character and only once something is
                // already kept, so leading and trailing separators never appear.
                if (lastUnderscore && sb.isNotEmpty() && sb.last() != '_') sb.append('_')
                sb.append(ch.lowercaseChar())
                lastUnderscore = false
            }
            ch.isDigit() -> {
                if (lastUnderscore && sb.isNotEmpty() && sb.last() != '_') sb.append('_')
                sb.append(ch)
                lastUnderscore = false
            }
            else -> lastUnderscore = true
        }
    }
    val out = sb.toString().trim('_').take(40)
    return when {
        out.isBlank() -> ""
        !out.first().isLetter() -> ("$out").take(40)
        else -> out
    }
}

/**
 * Scene and action are joined first, so named_track plus "Open Feed" gives named_track_open_feed;
 * both empty gives an empty name.
 */
private fun buildVendorEventName(scene: String, action: String): String {
    val raw = "${scene}_${action}"
    val sb = StringBuilder()
    var lastUnderscore = false
    for (ch in raw) {
        when {
            ch.isLetter() -> {
                if (lastUnderscore && sb.isNotEmpty() && sb.last() != '_') sb.append('_')
                sb.append(ch.lowercaseChar())
                lastUnderscore = false
            }
            ch.isDigit() -> {
                if (lastUnderscore && sb.isNotEmpty() && sb.last() != '_') sb.append('_')
                sb.append(ch)
                lastUnderscore = false
            }
            else -> lastUnderscore = true
        }
    }
    val out = sb.toString().trim('_').take(40)
    return when {
        out.isBlank() -> ""
        !out.first().isLetter() -> ("$out").take(40)
        else -> out
    }
}

/**
 * The track name serves as both action and vendor override, so vendors see the sanitized track
 * name; empty params become null and add no ctx_ fields.
 */
internal fun trackingPayloadForNamedTrack(
    trackName: String,
    trackParams: Map<String, Any?> = emptyMap(),
    userId: String,
    timeStr: String,
    dispatchToThirdPartyVendors: Boolean = false,
): TrackingPayload =
    TrackingPayload(
        time = timeStr,
        userId = userId,
        scene = NAMED_TRACK_SCENE,
        sceneDesc = NAMED_TRACK_SCENE_DESC,
        action = trackName,
        actionDesc = trackName,
        resultCode = "",
        resultDesc = "named_track",
        purpose = "telemetry",
        purposeDesc = "",
        context = trackParams.takeIf { it.isNotEmpty() },
        contextDesc = null,
        vendorEventNameOverride = trackName,
        dispatchToThirdPartyVendors = dispatchToThirdPartyVendors,
    )

internal fun mergedBehaviorEventName(sceneName: String, actionName: String): String =
    buildVendorEventName(sceneName, actionName)
