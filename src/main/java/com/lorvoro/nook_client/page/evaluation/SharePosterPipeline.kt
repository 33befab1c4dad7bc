/*
 * Builds a share poster for an evaluation result in one of two layouts, chosen by
 * vm.isSmtiResultLayout(), then writes it to a temporary file on the IO dispatcher. The plain
 * layout uses the questionnaire title, result title and analysis. The SMTI layout parses the
 * result's raw JSON and falls back to the passed strings where fields are missing. The function
 * shares the caller's Compose state holders. It publishes the bitmap and the file only while
 * showShareOverlay is still true, and it clears sharePosterGenerating at the end whether or not a
 * step failed.
 */
package com.lorvoro.nook_client.page.evaluation

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.gson.Gson
import com.lorvoro.nook_client.page.evaluation.data.SmtiRawResultDto
import com.lorvoro.nook_client.page.evaluation.result.SmtiDimension
import com.lorvoro.nook_client.page.evaluation.result.smtiTagStringsToStyledTags
import com.lorvoro.nook_client.page.evaluation.share.EvaluationShareImageGenerator
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Generates the share poster bitmap and writes it to a temp file; results are kept only while the overlay is shown. */
internal suspend fun sharePosterPipeline(
    widthPx: Int,
    vm: EvaluationOptionsViewModel,
    resultTitle: String,
    analysis: String,
    context: Context,
    showShareOverlay: MutableState<Boolean>,
    uiState: State<EvaluationOptionsUiState>,
    evalQuestionnaireFallbackTitle: String,
    sharePosterBitmap: MutableState<Bitmap?>,
    sharePosterFile: MutableState<File?>,
    sharePosterGenerating: MutableState<Boolean>,
) {
    try {
        Log.d(
            "EvalSharePoster",
            "share click: widthPx=$widthPx overlay=${showShareOverlay.value}",
        )
        val bmp = if (!vm.isSmtiResultLayout()) {
            // A blank title, not only an empty one, falls back to evalQuestionnaireFallbackTitle.
            val title =
                uiState.value.questionnaireTitle.ifBlank { evalQuestionnaireFallbackTitle }
            EvaluationShareImageGenerator.generateNormalResultBitmap(
                context,
                EvaluationShareImageGenerator.NormalResultShareModel(
                    questionnaireTitle = title,
                    resultTitle = resultTitle,
                    analysis = analysis,
                ),
                widthPx,
            )
        } else {
            val raw = uiState.value.result?.rawResult
            // Malformed JSON makes fromJson throw, and runCatching turns that into null. The
            // poster is then drawn from the fallbacks instead of the whole pipeline failing.
            val dto =
                raw?.let { runCatching { Gson().fromJson(it, SmtiRawResultDto::class.java) }.getOrNull() }
            val hero = dto?.heroCaption.orEmpty()
            val iconUrl = dto?.iconUrl
            // Bars with no percent or a blank trimmed label are dropped. The percent is clamped to
            // 0..100 and then scaled, so 130 becomes 1.0f and 45 becomes 0.45f.
            val dims =
                dto?.progressBars.orEmpty().mapNotNull { bar ->
                    val lab = bar.label?.trim().orEmpty()
                    val p = bar.percent ?: return@mapNotNull null
                    if (lab.isBlank()) {
                        null
                    } else {
                        SmtiDimension(lab, (p.coerceIn(0, 100)) / 100f)
                    }
                }
            val tags = smtiTagStringsToStyledTags(dto?.personalityTags)
            // The DTO's type name and analysis win only when non-blank; otherwise resultTitle and
            // analysis are used. A missing hero caption becomes an empty description.
            EvaluationShareImageGenerator.generateSmtiResultBitmap(
                context,
                EvaluationShareImageGenerator.SmtiResultShareModel(
                    resultTypeName = dto?.typeName?.takeIf { it.isNotBlank() } ?: resultTitle,
                    description = hero,
                    resultImageUrl = iconUrl,
                    dimensions = dims,
                    tags = tags,
                    featureAnalysis =
                        dto?.analysis?.takeIf { it.isNotBlank() } ?: analysis,
                ),
                widthPx,
            )
        }
        Log.d(
            "EvalSharePoster",
            "bitmap generated ${bmp.width}x${bmp.height} overlay=${showShareOverlay.value}",
        )
        // The overlay may have been closed while the bitmap was being built, so it is checked
        // again before publishing.
        if (showShareOverlay.value) {
            sharePosterBitmap.value = bmp
        } else {
            Log.w(
                "EvalSharePoster",
                "overlay closed before assigning bitmap; bitmap discarded",
            )
        }
        // The file is written even when the bitmap was discarded. It is published only if the
        // overlay is still open after the write finishes.
        val posterFile = withContext(Dispatchers.IO) {
            writeSharePosterTempFile(context, bmp)
        }
        Log.d(
            "EvalSharePoster",
            "temp file=${posterFile.absolutePath} len=${posterFile.length()} overlay=${showShareOverlay.value}",
        )
        if (showShareOverlay.value) {
            sharePosterFile.value = posterFile
        }
    } catch (t: Throwable) {
        // A failure in generation or in writing the file is only logged. Any state already
        // published stays as it is.
        Log.e("EvalSharePoster", "share poster pipeline failed", t)
    } finally {
        // Cleared in every outcome, so the caller's generating flag never stays set after this
        // returns.
        sharePosterGenerating.value = false
        Log.d(
            "EvalSharePoster",
            "finally generating=false bmp=${sharePosterBitmap.value?.width}x${sharePosterBitmap.value?.height}",
        )
    }
}
