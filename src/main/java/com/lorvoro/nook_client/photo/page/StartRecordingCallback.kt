/*
 * Exposes the activity's startRecording method as a no-argument function for callers.
 */
package com.lorvoro.nook_client.photo.page

internal class StartRecordingCallback(private val activity: CameraActivity) : () -> Unit {
    override fun invoke() {
        activity.startRecording()
    }
}
