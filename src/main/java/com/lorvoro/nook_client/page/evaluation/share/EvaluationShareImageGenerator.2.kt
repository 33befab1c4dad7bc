package com.lorvoro.nook_client.page.evaluation.share

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.page.evaluation.result.EvaluationResultSharePosterFooter
import com.lorvoro.nook_client.page.evaluation.result.NormalResultMainCard
import com.lorvoro.nook_client.page.evaluation.result.SmtiDimension
import com.lorvoro.nook_client.page.evaluation.result.SmtiResultMainCard
import com.lorvoro.nook_client.page.evaluation.result.SmtiTag

/**
 * Shared by both poster roots, so normal and SMTI results cut their analysis text at the same line
 * count.
 */
private const val POSTER_ANALYSIS_CONTENT_MAX_LINES = 4

object EvaluationShareImageGenerator {
    data class NormalResultShareModel(
        val questionnaireTitle: String,
        val resultTitle: String,
        val analysis: String
    )

    data class SmtiResultShareModel(
        val resultImageUrl: String?,
        val resultTypeName: String,
        val description: String,
        val featureAnalysis: String,
        val dimensions: List<SmtiDimension>,
        val tags: List<SmtiTag>
    )
}

@Composable
private fun NormalResultShareRoot(
    model: EvaluationShareImageGenerator.NormalResultShareModel
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // The footer gets the questionnaire title with a leading "#"; the SMTI poster's footer
        // gets no title. Padding is 0.dp, so the card adds no side inset of its own.
        NormalResultMainCard(
            questionnaireTitle = model.questionnaireTitle,
            resultTitle = model.resultTitle,
            analysis = model.analysis,
            footer = {
                EvaluationResultSharePosterFooter(
                    questionnaireTitle = "#${model.questionnaireTitle}"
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
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // Model fields map to differently named card parameters: description goes to
        // sceneDescription, featureAnalysis to featureText. A null resultImageUrl is passed on
        // unchanged.
        SmtiResultMainCard(
            resultTypeName = model.resultTypeName,
            sceneDescription = model.description,
            resultImageUrl = model.resultImageUrl,
            dimensions = model.dimensions,
            tags = model.tags,
            featureText = model.featureAnalysis,
            footer = {
                EvaluationResultSharePosterFooter()
            },
            analysisContentMaxLines = POSTER_ANALYSIS_CONTENT_MAX_LINES,
            horizontalPadding = 0.dp
        )
    }
}
