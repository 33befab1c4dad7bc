/*
 * Renders the normal and SMTI evaluation result cards into bitmaps for sharing. Each generate
 * method logs the requested width and passes a themed composable to
 * ComposeBitmapRenderer.renderWrapHeight at that fixed pixel width. It then logs the size of the
 * returned bitmap. The private root composables map each share model onto its result card with a
 * share-poster footer, zero horizontal padding and analysis text capped at four lines.
 */
package com.lorvoro.nook_client.page.evaluation.share

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.lorvoro.nook_client.page.evaluation.result.SmtiDimension
import com.lorvoro.nook_client.page.evaluation.result.SmtiTag
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.page.evaluation.result.EvaluationResultSharePosterFooter
import com.lorvoro.nook_client.page.evaluation.result.NormalResultMainCard
import com.lorvoro.nook_client.page.evaluation.result.SmtiResultMainCard

/**
 * 将「常规结果页」与「SMTI 结果页」内容渲染为 [Bitmap]，供分享图片使用。
 */
object EvaluationShareImageGenerator {

    /**
     * Tag shared by the debug logs of both generator methods.
     */
    private const val LOG_TAG = "EvalSharePoster"

    /**
     * Text for a normal result poster; questionnaireTitle is shown as the card title and again,
     * with a "#" prefix, in the footer.
     */
    data class NormalResultShareModel(
        val questionnaireTitle: String,
        val resultTitle: String,
        val analysis: String,
    )

    /**
     * Data for the SMTI poster card; only resultImageUrl may be null.
     */
    data class SmtiResultShareModel(
        val resultTypeName: String,
        val description: String,
        val resultImageUrl: String?,
        val dimensions: List<SmtiDimension>,
        val tags: List<SmtiTag>,
        val featureAnalysis: String,
    )

    /**
     * 在指定固定宽度（像素）下测量内容高度并生成 [Bitmap]。
     */
    suspend fun generateNormalResultBitmap(
        context: Context,
        model: NormalResultShareModel,
        widthPx: Int,
    ): Bitmap {
        /**
         * Logs the title's length rather than its text.
         */
        Log.d(LOG_TAG, "generateNormalResultBitmap: widthPx=$widthPx titleLen=${model.questionnaireTitle.length}")
        /**
         * The content is wrapped in NookclientTheme so the card renders with the app's theme
         * values.
         */
        return ComposeBitmapRenderer.renderWrapHeight(context, widthPx) {
            NookclientTheme {
                NormalResultShareRoot(model)
            }
        }.also {
            // also only logs; the bitmap from renderWrapHeight is returned unchanged.
            Log.d(LOG_TAG, "generateNormalResultBitmap: done ${it.width}x${it.height}")
        }
    }

    /**
     * Follows the same flow as generateNormalResultBitmap, with the SMTI card as content.
     */
    suspend fun generateSmtiResultBitmap(
        context: Context,
        model: SmtiResultShareModel,
        widthPx: Int,
    ): Bitmap {
        Log.d(LOG_TAG, "generateSmtiResultBitmap: widthPx=$widthPx")
        return ComposeBitmapRenderer.renderWrapHeight(context, widthPx) {
            NookclientTheme {
                SmtiResultShareRoot(model)
            }
        }.also {
            Log.d(LOG_TAG, "generateSmtiResultBitmap: done ${it.width}x${it.height}")
        }
    }
}


/**
 * Caps the analysis text on both posters at four lines, which limits how tall the wrap-height
 * bitmap can get.
 */
private const val POSTER_ANALYSIS_CONTENT_MAX_LINES = 4

@Composable
private fun NormalResultShareRoot(
    model: EvaluationShareImageGenerator.NormalResultShareModel
) {
    // fillMaxWidth makes the box span the full render width, and TopStart pins the card to the
    // top-left corner.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // The footer title is "#" plus the questionnaire title, so "Sleep" becomes "#Sleep". Zero
        // horizontal padding lets the card fill the bitmap's width.
        NormalResultMainCard(
            questionnaireTitle = model.questionnaireTitle,
            resultTitle = model.resultTitle,
            analysis = model.analysis,
            sharePosterFooter = {
                EvaluationResultSharePosterFooter(
                    titleText = "#${model.questionnaireTitle}"
                )
            },
            analysisContentMaxLines = POSTER_ANALYSIS_CONTENT_MAX_LINES,
            horizontalPadding = 0.dp
        )
    }
}

@Composable
private fun SmtiResultShareRoot(
    model: EvaluationShareImageGenerator.SmtiResultShareModel
) {
    // Unlike the normal poster, the SMTI footer is created without a titleText argument.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // A null resultImageUrl is passed on unchanged.
        SmtiResultMainCard(
            resultTypeName = model.resultTypeName,
            description = model.description,
            resultImageUrl = model.resultImageUrl,
            dimensions = model.dimensions,
            tags = model.tags,
            featureAnalysis = model.featureAnalysis,
            sharePosterFooter = {
                EvaluationResultSharePosterFooter()
            },
            featureAnalysisContentMaxLines = POSTER_ANALYSIS_CONTENT_MAX_LINES,
            horizontalPadding = 0.dp
        )
    }
}
