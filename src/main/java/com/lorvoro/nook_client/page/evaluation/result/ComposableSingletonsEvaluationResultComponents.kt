/*
 * Renders each evaluation result component with fixed arguments so it can be seen on its own. The
 * lambdas come in pairs: a content lambda calls one component with fixed data and 16.dp padding,
 * and a wrapper lambda hosts that content lambda as the body of a Material3 Surface. The wrapper
 * reads its content lambda through the object only when it is invoked, so the pairs share no state
 * and need no call order.
 */
package com.lorvoro.nook_client.page.evaluation.result

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvoro.nook_client.ui.theme.ColorPalette

/** Sample content for the evaluation result components, each wrapped in a [Surface]. */
internal object ComposableSingletonsEvaluationResultComponents {
    /**
     * Arguments are passed by position, so each one's role follows the card's parameter order: two
     * strings, then the padding modifier.
     */
    val featureAnalysisCardContent: @Composable () -> Unit = {
        EvaluationFeatureAnalysisCard(
            "特征分析",
            "权力全靠嘴，动作全靠等。你迷恋掌控的头衔，但实操起来极其被动。只要对方不动，你就能在那儿坐成一尊佛像，主打一个。",
            Modifier.padding(16.dp)
        )
    }

    val featureAnalysisCardPreview: @Composable () -> Unit = {
        Surface(content = featureAnalysisCardContent)
    }

    /**
     * The fixed 57.dp goes into the footer's first parameter. The padding modifier follows it.
     */
    val disclaimerFooterContent: @Composable () -> Unit = {
        EvaluationResultDisclaimerFooter(
            57.dp,
            Modifier.padding(16.dp)
        )
    }

    val disclaimerFooterPreview: @Composable () -> Unit = {
        Surface(content = disclaimerFooterContent)
    }

    /**
     * Each SmtiDimension pairs a label with a Float. The three values (0.12, 0.94, 0.35) all lie
     * between 0 and 1, so the list shows a low, a high and a middle entry.
     */
    val dimensionBarListContent: @Composable () -> Unit = {
        DimensionBarList(
            listOf(
                SmtiDimension("摆烂指数", 0.12f),
                SmtiDimension("摸鱼效率", 0.94f),
                SmtiDimension("社交电量", 0.35f)
            ),
            Modifier.padding(16.dp)
        )
    }

    val dimensionBarListPreview: @Composable () -> Unit = {
        Surface(content = dimensionBarListContent)
    }

    /**
     * Each SmtiTag takes a label and two ColorPalette colors, so every chip in the list gets its
     * own color pair.
     */
    val tagChipListContent: @Composable () -> Unit = {
        TagChipList(
            listOf(
                SmtiTag("清醒的旁观者", ColorPalette.planRewardGreen, ColorPalette.planRewardPillBg),
                SmtiTag("低能耗模式", ColorPalette.profileAvatarInnerRing, ColorPalette.surfaceBlueDBEAFE),
                SmtiTag("深海共鸣", ColorPalette.energyTagPillText, ColorPalette.energyTagPillBg)
            ),
            Modifier.padding(16.dp)
        )
    }

    val tagChipListPreview: @Composable () -> Unit = {
        Surface(content = tagChipListContent)
    }

    val sharePosterFooterContent: @Composable () -> Unit = {
        EvaluationResultSharePosterFooter(
            Modifier.padding(16.dp)
        )
    }

    /**
     * This is the only wrapper here that sets the Surface color, to ColorPalette.white. The other
     * wrappers keep the Surface default color.
     */
    val sharePosterFooterPreview: @Composable () -> Unit = {
        Surface(
            color = ColorPalette.white,
            content = sharePosterFooterContent
        )
    }
}
