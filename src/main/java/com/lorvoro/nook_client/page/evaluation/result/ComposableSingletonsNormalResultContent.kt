/*
 * Shows NormalResultContent inside the questionnaire page scaffold through three nested lambdas.
 * The preview puts the scaffold in a full-size Surface. The scaffold lambda passes a true flag and
 * the body lambda to EvaluationQuestionnairePageScaffold. The body receives a Dp from the scaffold
 * and forwards it as bottomAvoidHeight.
 */
package com.lorvoro.nook_client.page.evaluation.result

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.lorvoro.nook_client.page.evaluation.EvaluationQuestionnairePageScaffold

/** Sample content for the normal result page inside the questionnaire scaffold. */
internal object ComposableSingletonsNormalResultContent {
    /**
     * The Dp is forwarded in third position. The long text separates its sentences with blank
     * lines from repeated newlines, so it is taller than one screen.
     */
    val normalResultContentBody: @Composable (Dp) -> Unit = { bottomAvoidHeight ->
        NormalResultContent(
            Modifier.fillMaxSize(),
            "精神状态稳定",
            bottomAvoidHeight,
            "一二三四五六七八",
            "你的人生像一把精准的刻度尺。\n\n\n\n你有着极强的道德感和责任心，\n\n\n\n总是试图改进世界，\n\n\n\n让一切变得井然有序。\n\n\n\n你的自律是你最强大的武器，\n\n\n\n但这种“对错误的不容忍”也常让你陷入愤怒与焦虑中。\n\n\n\n你不仅对自己要求极高，\n\n\n\n也会下意识地苛求周围的人，\n\n\n\n这可能导致人际关系的紧张。"
        )
    }

    /**
     * The true flag is passed by position into the scaffold's second parameter.
     */
    val normalResultScaffold: @Composable () -> Unit = {
        EvaluationQuestionnairePageScaffold(
            Modifier.fillMaxSize(),
            true,
            content = normalResultContentBody
        )
    }

    val normalResultPreview: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = normalResultScaffold
        )
    }
}
