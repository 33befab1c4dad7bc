/*
 * Saves a poster bitmap to the album as a PNG and reports the outcome through
 * ToastUtils.showShort.
 */
package com.lorvoro.nook_client.page.evaluation

import android.content.Context
import android.graphics.Bitmap
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.page.evaluation.share.EvaluationPosterAlbumSaver

/**
 * Suspends while the saver runs. Its Boolean picks the message: true gives the success string, and
 * false gives a failure string from the mbti_share keys.
 */
internal suspend fun savePosterToAlbum(context: Context, bmp: Bitmap) {
    val ok = EvaluationPosterAlbumSaver.savePosterPngToAlbum(context, bmp)
    ToastUtils.showShort(
        context.getString(
            if (ok) {
                R.string.eval_share_poster_save_success
            } else {
                R.string.mbti_share_save_failure
            },
        ),
    )
}
