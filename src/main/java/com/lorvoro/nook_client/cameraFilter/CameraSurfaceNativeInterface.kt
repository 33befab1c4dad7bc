/*
 * JNI bindings into the CameraFilter library for a GL surface: lifecycle callbacks, per-frame
 * drawing of a texture with its matrix and timestamp, recording to a Surface, frame capture and
 * release.
 */
package com.lorvoro.nook_client.cameraFilter

import android.view.Surface

object CameraSurfaceNativeInterface {
    init {
        System.loadLibrary("CameraFilter")
    }
    external fun nativeOnSurfaceCreated()
    external fun nativeOnSurfaceChanged(width: Int, height: Int)
    external fun nativeOnDrawFrame(textureId: Int, textureMatrix: FloatArray, timestampNs: Long)
    external fun nativeStopRecording()
    external fun nativeStartRecording(surface: Surface)
    external fun nativeCaptureFrame(callback: Any?)
    external fun nativeRelease()
}
