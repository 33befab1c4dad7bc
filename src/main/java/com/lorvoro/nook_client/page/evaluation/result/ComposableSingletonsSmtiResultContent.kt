/*
 * Shows SmtiResultContent inside the questionnaire page scaffold, wired like the normal result
 * page. A full-size Surface hosts the scaffold lambda. That lambda passes a true flag and the body
 * lambda to EvaluationQuestionnairePageScaffold. The body receives a Dp and hands it on to the
 * content.
 */
package com.lorvoro.nook_client.page.evaluation.result

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.lorvoro.nook_client.page.evaluation.EvaluationQuestionnairePageScaffold
import com.lorvoro.nook_client.ui.theme.ColorPalette

/** Sample content for the SMTI result page inside the questionnaire scaffold. */
internal object ComposableSingletonsSmtiResultContent {
    /**
     * Arguments go by position: a type name, a description, a null third argument, two dimensions,
     * four tags, an analysis text, and finally the bottomAvoidHeight Dp. The Dp comes last here
     * but third in NormalResultContent, so the two calls cannot share an argument order. The tag
     * list holds four entries where the standalone chip list holds three, and it adds a
     * warning-colored tag.
     */
    val smtiResultContentBody: @Composable (Dp) -> Unit = { bottomAvoidHeight ->
        SmtiResultContent(
            Modifier.fillMaxSize(),
            "死鱼DOM",
            "这个类型的搞笑描述关于这个类型的搞笑描述于这个类型的搞笑描述",
            null,
            listOf(
                SmtiDimension("摆烂指数", 0.12f),
                SmtiDimension("摸鱼效率", 0.94f)
            ),
            listOf(
                SmtiTag("清醒的旁观者", ColorPalette.planRewardGreen, ColorPalette.planRewardPillBg),
                SmtiTag("低能耗模式", ColorPalette.profileAvatarInnerRing, ColorPalette.surfaceBlueDBEAFE),
                SmtiTag("深海共鸣", ColorPalette.energyTagPillText, ColorPalette.energyTagPillBg),
                SmtiTag("活力橙", ColorPalette.warning, ColorPalette.myEntryHistoryCardBg)
            ),
            "权力全靠嘴，动作全靠等。你迷恋掌控的头衔，但实操起来极其被动。只要对方不动，你就能在那儿坐成一尊佛像，主打一个。坐成一尊佛像，主打一个。",
            bottomAvoidHeight
        )
    }

    /**
     * Like the normal result page, this passes true in the scaffold's second position and supplies
     * the body through the content parameter.
     */
    val smtiResultScaffold: @Composable () -> Unit = {
        EvaluationQuestionnairePageScaffold(
            Modifier.fillMaxSize(),
            true,
            content = smtiResultContentBody
        )
    }

    val smtiResultPreview: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = smtiResultScaffold
        )
    }
}
