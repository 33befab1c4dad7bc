/*
 * Exposes the activity's stopRecording method as a no-argument function for callers.
 */
package com.lorvoro.nook_client.photo.page

internal class StopRecordingCallback(private val activity: CameraActivity) : () -> Unit {
    override fun invoke() {
        activity.stopRecording()
    }
}
