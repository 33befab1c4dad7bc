/*
 * Helpers for handling images: one decodes the image behind a content uri into a `Bitmap` on the
 * IO dispatcher, and one encodes a `Bitmap` as JPEG bytes.
 */
package com.lorvoro.nook_client.page.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decodes the image behind the uri on the IO dispatcher; null if decoding fails.
suspend fun Context.decodeBitmap(uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
    try {
        // API 28 and above use `ImageDecoder`; older versions fall back to `BitmapFactory` on an
        // input stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(contentResolver, uri)
            ImageDecoder.decodeBitmap(source)
        } else {
            // A null stream gives null, and `use` closes the stream even if decoding throws.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }
    } catch (e: Exception) {
        null
    }
}

fun bitmapToJpegBytes(bitmap: Bitmap): ByteArray {
    val output = ByteArrayOutputStream()
    // Quality 95 of 100, written into an in-memory buffer whose bytes are returned.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)
    return output.toByteArray()
}
