/*
 * Copies each TrackingPayload field into a BehaviorReportBody field of the same name, giving
 * BehaviorTracker the body it posts to the behavior endpoint.
 */
@file:JvmName("BehaviorTrackerKt")

package com.lorvoro.nook_client.baselib.tracking

internal fun TrackingPayload.toReportBody(): BehaviorReportBody {
    return BehaviorReportBody(
        time = time,
        scene = scene,
        sceneDesc = sceneDesc,
        action = action,
        actionDesc = actionDesc,
        resultCode = resultCode,
        resultDesc = resultDesc,
        purpose = purpose,
        purposeDesc = purposeDesc,
        context = context,
        contextDesc = contextDesc,
    )
}
