/*
 * Shows the evaluation list screen as a home tab with its top bar hidden. Back clicks do nothing,
 * and item taps go to QuestionnaireListDispatcher.
 */
package com.lorvoro.nook_client.page.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.lorvoro.nook_client.page.evaluation.EvaluationPageRoute
import com.lorvoro.nook_client.page.evaluation.QuestionnaireListDispatcher

/**
 * 测评实验室 Tab 内容
 * 
 * 职责：显示测评列表
 */
@Composable
fun AssessmentLabTabContent(
    modifier: Modifier = Modifier
) {
    // LocalContext can only be read during composition, so it is read here and captured by the
    // click lambda.
    val context = LocalContext.current
    
    EvaluationPageRoute(
        modifier = modifier,
        showTopBar = false,
        onBackClick = {},
        onItemClick = { item -> QuestionnaireListDispatcher.handleItemClick(context, item) }
    )
}
