/*
 * Exposes the activity's takePhoto method as a no-argument function for callers.
 */
package com.lorvoro.nook_client.photo.page

internal class TakePhotoCallback(private val activity: CameraActivity) : () -> Unit {
    override fun invoke() {
        activity.takePhoto()
    }
}
