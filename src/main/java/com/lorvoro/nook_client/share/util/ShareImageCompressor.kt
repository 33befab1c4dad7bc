/*
 * Shrinks share images to JPEG bytes under a size cap: 32 KB for a thumbnail and 25 MB for an
 * original. Both public methods decode the input, pass the bitmap to compressLoop, and return the
 * input bytes unchanged when decoding or every attempt fails. The thumbnail path first scales the
 * long side to 300 px and lets the loop keep shrinking, while the original path only lowers JPEG
 * quality. Each method recycles its bitmaps in finally blocks, and compressLoop recycles only the
 * intermediate copies it made itself.
 */
package com.lorvoro.nook_client.share.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lorvoro.nook_client.baselib.utils.LogUtil
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * 分享图片压缩工具。
 *
 * 组装：
 *   - compressThumb：把缩略图字节压到 ≤ 32 KB，长边 ≤ 300px。
 *     已小于目标且是 JPEG → 直接原样返回。
 *   - compressOriginal：把原图字节压到 ≤ 25 MB，只做质量循环，不再降尺度。
 *
 * 输出一律为 JPEG 字节。
 * 解码/压缩失败时回退原字节。
 */
object ShareImageCompressor {

    private const val TAG = "ShareImageCompressor"

    /** 缩略图上限（2^15 字节） */
    private const val THUMB_MAX_BYTES = 32 * 1024

    /** 原图上限（25 MB） */
    private const val ORIGINAL_MAX_BYTES = 25 * 1024 * 1024

    /** 缩略图长边目标（像素） */
    private const val THUMB_MAX_SIDE_PX = 300

    /** 单次降尺度比例；多次叠加到原图上 */
    private const val DOWNSCALE_STEP = 0.8f

    /** 最大降尺度循环次数 */
    private const val MAX_DOWNSCALE_ITERATIONS = 6

    /** 缩到这条边以下就放弃继续缩 */
    private const val MIN_SIDE_PX = 32

    /**
     * 缩略图压缩。已 ≤ 32KB 且是 JPEG 直接原样返回（无需解码）。
     * 失败返回原字节，让上游至少能继续流程。
     */
    fun compressThumb(raw: ByteArray): ByteArray {
        // A JPEG already within 32 KB is returned without decoding, even if its long side is over
        // 300 px.
        if (raw.size <= THUMB_MAX_BYTES && isLikelyJpeg(raw)) return raw
        val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: run {
            LogUtil.w(TAG, "缩略图解码失败，退回原始 ${raw.size}B")
            return raw
        }
        var scaled: Bitmap? = null
        try {
            scaled = scaleToMaxSide(bmp, THUMB_MAX_SIDE_PX)
            val out = compressLoop(scaled, THUMB_MAX_BYTES, allowFurtherDownscale = true)
            if (out != null) return out
            LogUtil.w(TAG, "缩略图压缩失败，退回原始 ${raw.size}B")
            return raw
        } finally {
            // scaleToMaxSide returns the same bitmap when no scaling is needed, so the identity
            // check stops it being recycled twice.
            if (scaled != null && scaled !== bmp && !scaled.isRecycled) scaled.recycle()
            if (!bmp.isRecycled) bmp.recycle()
        }
    }

    /**
     * 原图压缩。已 ≤ 25 MB 直接原样返回。
     * 解码或压缩失败时返回原字节。
     */
    fun compressOriginal(raw: ByteArray): ByteArray {
        // Any input within 25 MB is returned as is, whatever its format.
        if (raw.size <= ORIGINAL_MAX_BYTES) return raw
        val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: run {
            LogUtil.w(TAG, "原图解码失败，退回原始 ${raw.size}B")
            return raw
        }
        try {
            val out = compressLoop(bmp, ORIGINAL_MAX_BYTES, allowFurtherDownscale = false)
            if (out != null) return out
            LogUtil.w(TAG, "原图压缩失败，退回原始 ${raw.size}B")
            return raw
        } finally {
            if (!bmp.isRecycled) bmp.recycle()
        }
    }

    private fun scaleToMaxSide(bitmap: Bitmap, maxSide: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= maxSide && h <= maxSide) return bitmap
        // Example: 1200x800 with maxSide 300 gives ratio 0.25 and a 300x200 result. A 3000x60
        // image gives 300x6, which the floor raises to 300x32.
        val ratio = maxSide.toFloat() / max(w, h)
        val targetW = (w * ratio).toInt().coerceAtLeast(MIN_SIDE_PX)
        val targetH = (h * ratio).toInt().coerceAtLeast(MIN_SIDE_PX)
        return Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
    }

    /**
     * 质量循环压缩：
     *   - 先按 quality 90 → 10 步进 10 压缩
     *   - 仍超且 allowFurtherDownscale=true：按 0.8 降尺度（最多 6 轮）
     *   - 都失败返回 null
     */
    private fun compressLoop(bitmap: Bitmap, maxBytes: Int, allowFurtherDownscale: Boolean): ByteArray? {
        var current = bitmap
        try {
            for (round in 0 until MAX_DOWNSCALE_ITERATIONS) {
                // Each round tries nine qualities, 90, 80 and so on down to 10, and returns the
                // first result within maxBytes. The output is therefore the highest quality that
                // fits at the current size.
                for (q in 90 downTo 10 step 10) {
                    // The stream starts with a capacity of maxBytes, the largest result that can
                    // be accepted.
                    val buf = ByteArrayOutputStream(maxBytes).use { bos ->
                        current.compress(Bitmap.CompressFormat.JPEG, q, bos)
                        bos.toByteArray()
                    }
                    if (buf.size <= maxBytes) return buf
                }
                if (!allowFurtherDownscale) return null
                val nw = (current.width * DOWNSCALE_STEP).toInt().coerceAtLeast(MIN_SIDE_PX)
                val nh = (current.height * DOWNSCALE_STEP).toInt().coerceAtLeast(MIN_SIDE_PX)
                // Example: 300x200 shrinks to 240x160, then to 192x128, and so on. A 40x40 bitmap
                // would become 32x32 with both sides at the floor, so the loop gives up and
                // returns null.
                if (nw <= MIN_SIDE_PX && nh <= MIN_SIDE_PX) return null
                val next = Bitmap.createScaledBitmap(current, nw, nh, true)
                // Only intermediate bitmaps are recycled here; the caller's bitmap stays alive for
                // the caller's own finally block.
                if (current !== bitmap && !current.isRecycled) current.recycle()
                current = next
            }
            return null
        } finally {
            if (current !== bitmap && !current.isRecycled) current.recycle()
        }
    }

    /** 极简 JPEG 头检查：FF D8 FF — 命中即"可能是 JPEG"，省一次解码。 */
    private fun isLikelyJpeg(raw: ByteArray): Boolean {
        return raw.size >= 3 &&
            raw[0] == 0xFF.toByte() &&
            raw[1] == 0xD8.toByte() &&
            raw[2] == 0xFF.toByte()
    }
}
