package com.lorvoro.nook_client.page.evaluation.share

import androidx.compose.runtime.Composable
import com.lorvoro.nook_client.page.evaluation.result.EvaluationResultSharePosterFooter

/**
 * Holds the share poster footer as a reusable composable lambda.
 */
object ComposableSingletonsEvaluationShareImageGeneratorKt {
    /**
     * Created once in this object, so every caller shares the same lambda instance.
     */
    internal val `lambda$1503972272`: @Composable () -> Unit = {
        EvaluationResultSharePosterFooter()
    }
}
