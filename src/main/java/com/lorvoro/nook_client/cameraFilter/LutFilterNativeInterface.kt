/*
 * Decodes a drawable into a Bitmap and hands it to the native CameraFilter library as a named
 * lookup table in one or more groups.
 */
package com.lorvoro.nook_client.cameraFilter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes

object LutFilterNativeInterface {
    init {
        System.loadLibrary("CameraFilter")
    }

    /**
     * A call that passes no groups gets the default, a single ColorGrading group.
     */
    fun setLutFromResource(
        name: String,
        context: Context,
        @DrawableRes lutResId: Int,
        vararg groups: String = arrayOf("ColorGrading")
    ) {
        // If decoding fails, the call returns without reaching native code.
        val bitmap = BitmapFactory.decodeResource(
            context.resources,
            lutResId
        ) ?: return

        nativeSetLut(name, bitmap, groups)
        // The bitmap is recycled as soon as nativeSetLut returns, so its pixels are usable only
        // during that call.
        bitmap.recycle()
    }

    private external fun nativeSetLut(
        name: String,
        bitmap: Bitmap,
        groups: Array<out String>
    )
}
