/*
 * Forwards a SurfaceTexture to the activity's onSurfaceTextureReady, exposing that method as a
 * plain one-argument function.
 */
package com.lorvoro.nook_client.photo.page

import android.graphics.SurfaceTexture

internal class SurfaceTextureReadyCallback(private val activity: CameraActivity) : (SurfaceTexture) -> Unit {
    override fun invoke(surfaceTexture: SurfaceTexture) {
        activity.onSurfaceTextureReady(surfaceTexture)
    }
}
