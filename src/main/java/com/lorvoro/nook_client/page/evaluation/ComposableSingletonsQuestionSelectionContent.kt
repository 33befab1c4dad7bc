/*
 * Holds composable lambdas that draw a sample questionnaire question. A full-size scaffold has a
 * bottom bar with previous and next-or-submit controls, and a scrolling body with a question, four
 * lettered options and the second option selected. The scaffold hands its body a bottom-avoid
 * height, which is passed on unchanged. Option taps and bar presses share one remembered job slot
 * in a remembered coroutine scope. The surface variant reuses the same lambda inside a full-size
 * Surface.
 */
package com.lorvoro.nook_client.page.evaluation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.lorvoro.nook_client.page.evaluation.data.RawOption
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object ComposableSingletonsQuestionSelectionContent {
    internal val sampleQuestionPage: @Composable () -> Unit = {
        val coroutineScope = rememberCoroutineScope()
        val advanceJob = remember { mutableStateOf<Job?>(null) }
        EvaluationQuestionnairePageScaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                QuestionSelectionBottomBar(
                    isFirst = true,
                    selectedIndex = null,
                    onPrev = { advanceJob.value?.cancel() },
                    onNextOrSubmit = { advanceJob.value?.cancel() }
                )
            }
        ) { bottomAvoidHeight ->
            QuestionSelectionScrollContent(
                modifier = Modifier.fillMaxSize(),
                questionText = "过去的一周里，你的整体心情状态如何？",
                options = listOf(
                    RawOption(label = "A", text = "非常好，几乎没有烦恼"),
                    RawOption(label = "B", text = "还可以，偶尔有点低落"),
                    RawOption(label = "C", text = "一般，经常会心情不好"),
                    RawOption(label = "D", text = "很差，几乎每天都很丧")
                ),
                selectedIndex = 1,
                onOptionSelected = {
                    advanceJob.value?.cancel()
                    advanceJob.value = coroutineScope.launch {
                        // Each tap cancels the previous job before launching, so at most one 450
                        // ms wait is pending, and a bar press during that wait cancels it.
                        delay(450L)
                    }
                },
                bottomAvoidHeight = bottomAvoidHeight
            )
        }
    }

    internal val sampleQuestionPageOnSurface: @Composable () -> Unit = {
        Surface(modifier = Modifier.fillMaxSize(), content = sampleQuestionPage)
    }
}
