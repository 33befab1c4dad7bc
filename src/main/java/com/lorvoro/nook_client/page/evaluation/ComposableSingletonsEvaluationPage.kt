/*
 * Holds one reusable composable lambda that draws the evaluation list with sample items and
 * callbacks that do nothing.
 */
package com.lorvoro.nook_client.page.evaluation

import androidx.compose.runtime.Composable

internal object ComposableSingletonsEvaluationPage {
    internal val sampleEvaluationPage: @Composable () -> Unit = {
        EvaluationPage(
            items = sampleEvaluationItems(),
            onBackClick = {},
            onItemClick = {}
        )
    }
}
