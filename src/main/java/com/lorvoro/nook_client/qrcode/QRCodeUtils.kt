package com.lorvoro.nook_client.qrcode

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Draws QR codes into bitmaps with zxing core: black modules on white.
 */
object QRCodeUtils {

    private const val TAG = "QRCodeUtils"

    /**
     * Encodes [text] as a [width] x [height] QR bitmap with a quiet zone of [margin] modules.
     * Returns null for blank text, a non-positive size or an encoding failure.
     */
    @JvmStatic
    @JvmOverloads
    fun createQRCode(text: String?, width: Int, height: Int, margin: Int = 1): Bitmap? {
        if (text.isNullOrBlank() || width <= 0 || height <= 0) return null
        return try {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to margin.coerceAtLeast(0),
            )
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
            val w = matrix.width
            val h = matrix.height
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                val offset = y * w
                for (x in 0 until w) {
                    pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, w, 0, 0, w, h)
            }
        } catch (e: Exception) {
            Log.w(TAG, "createQRCode failed", e)
            null
        }
    }
}
