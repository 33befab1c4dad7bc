/*
 * Writes a bitmap as a lossless PNG into a uniquely named temp file in the app cache and returns
 * that file.
 */
package com.lorvoro.nook_client.page.evaluation

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

internal suspend fun writeSharePosterTempFile(context: Context, bmp: Bitmap): File {
    val file = File.createTempFile("eval_share_", ".png", context.cacheDir)
    FileOutputStream(file).use { out ->
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
    }
    return file
}
