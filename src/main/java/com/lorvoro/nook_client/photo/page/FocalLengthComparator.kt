/*
 * Compares cameras for sorting, reading each camera's focal lengths through the Camera2 interop
 * layer.
 */
package com.lorvoro.nook_client.photo.page

import android.hardware.camera2.CameraCharacteristics

import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraInfo

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders cameras by their first available focal length; cameras without one sort last.
class FocalLengthComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Each argument is cast to CameraInfo, so any other element type throws. Only the first
        // listed focal length is compared; for example, 4.2 against a camera that reports none
        // gives a negative result, and two cameras that both report none compare equal.
        return compareValues(
            Camera2CameraInfo.from(a as CameraInfo)
                .getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.get(0)
                ?: Float.MAX_VALUE,
            Camera2CameraInfo.from(b as CameraInfo)
                .getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.get(0)
                ?: Float.MAX_VALUE,
        )
    }
}
