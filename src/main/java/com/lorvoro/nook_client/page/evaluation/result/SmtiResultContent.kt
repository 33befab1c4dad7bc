/*
 * Lays out an SMTI test result screen and turns raw tag strings into colored chip data for it.
 * SmtiResultMainCard draws one white rounded card: a hero header with the quoted description, then
 * dimension bars, tag chips and a feature analysis card, each shown only when its data is
 * non-empty, plus an optional footer slot. SmtiResultContent puts that card in a vertically
 * scrolling column and follows it with the disclaimer footer. The main card is public with
 * padding, truncation and footer parameters, so other layouts can reuse it.
 */
package com.lorvoro.nook_client.page.evaluation.result

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.mbti_result.MBTIHeroCard
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme

/**
 * Null or empty input returns an empty list. Blank entries are dropped after trimming, but colors
 * are still picked by the original index, so a dropped entry leaves a gap in the color order: for
 * ["a", " ", "b"], "a" gets pair 0 and "b" gets pair 2.
 */
fun smtiTagStringsToStyledTags(tags: List<String>?): List<SmtiTag> {
    val list = tags.orEmpty()
    if (list.isEmpty()) return emptyList()
    // Each pair is (text color, background color).
    val palette = listOf(
        ColorPalette.planRewardGreen to ColorPalette.planRewardPillBg,
        ColorPalette.profileAvatarInnerRing to ColorPalette.surfaceBlueDBEAFE,
        ColorPalette.energyTagPillText to ColorPalette.energyTagPillBg,
        ColorPalette.warning to ColorPalette.myEntryHistoryCardBg,
    )
    return list.mapIndexedNotNull { index, raw ->
        val text = raw.trim()
        if (text.isBlank()) null
        else {
            // The index wraps with modulo, so the fifth tag (index 4) gets 4 % 4 = 0, the first
            // pair again.
            val (tf, tc) = palette[index % palette.size]
            SmtiTag(text = text, textColor = tf, backgroundColor = tc)
        }
    }
}

@Composable
fun SmtiResultMainCard(
    resultTypeName: String,
    description: String,
    resultImageUrl: String?,
    dimensions: List<SmtiDimension>,
    tags: List<SmtiTag>,
    featureAnalysis: String,
    modifier: Modifier = Modifier,
    sharePosterFooter: (@Composable () -> Unit)? = null,
    /** 非 null 时对特点分析卡片做行数截断 */
    featureAnalysisContentMaxLines: Int? = null,
    /** 卡片顶部外间距 */
    outerTopPadding: Dp = 20.dp,
    /** 卡片左右外间距；分享海报传 0 */
    horizontalPadding: Dp = 16.dp,
) {
    // A blank description gives an empty quote rather than a pair of bare curly quotes around
    // nothing.
    val quotedDescription = if (description.isBlank()) "" else "\u201c$description\u201d"
    // Modifier order matters here: the horizontal and top padding come before background, so they
    // act as outer margin outside the white shape, while the final 16dp padding is inner spacing
    // inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding)
            .padding(top = outerTopPadding)
            .background(ColorPalette.white, RoundedCornerShape(24.dp))
            .padding(16.dp),
    ) {
        MBTIHeroCard(
            subtitle = stringResource(R.string.eval_smti_test_result_label),
            titlePrefix = stringResource(R.string.eval_smti_result_type_prefix),
            resultName = stringResource(R.string.eval_smti_result_type_name, resultTypeName),
            heroImageUrl = resultImageUrl,
            quote = quotedDescription,
            compact = false,
            modifier = Modifier.fillMaxWidth(),
        )
        // Each optional section adds its 16dp spacer only when it renders, so a missing section
        // leaves no extra gap.
        if (dimensions.isNotEmpty()) {
            Spacer(modifier = Modifier.height(16.dp))
            DimensionBarList(dimensions = dimensions)
        }
        if (tags.isNotEmpty()) {
            Spacer(modifier = Modifier.height(16.dp))
            TagChipList(tags = tags)
        }
        // isNotBlank also hides the card when the analysis text is only whitespace.
        if (featureAnalysis.isNotBlank()) {
            Spacer(modifier = Modifier.height(16.dp))
            EvaluationFeatureAnalysisCard(
                title = stringResource(R.string.eval_smti_feature_analysis_title),
                content = featureAnalysis,
                modifier = Modifier.fillMaxWidth(),
                contentMaxLines = featureAnalysisContentMaxLines,
            )
        }
        // When a footer is passed, it gets a full-width wrapper with 14dp top spacing inside the
        // card. When it is null, nothing is added.
        sharePosterFooter?.let { footer ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
            ) {
                footer()
            }
        }
    }
}

@Composable
fun SmtiResultContent(
    modifier: Modifier = Modifier,
    resultTypeName: String,
    description: String,
    resultImageUrl: String?,
    dimensions: List<SmtiDimension>,
    tags: List<SmtiTag>,
    featureAnalysis: String,
    /** 底部避让高度 */
    bottomAvoidHeight: Dp = 0.dp,
) {
    // The remembered scroll state keeps the scroll position across recompositions.
    val scrollState = rememberScrollState()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(scrollState)
            .padding(bottom = 16.dp),
    ) {
        // Called with default outer padding, no line limit on the analysis and no footer.
        SmtiResultMainCard(
            resultTypeName = resultTypeName,
            description = description,
            resultImageUrl = resultImageUrl,
            dimensions = dimensions,
            tags = tags,
            featureAnalysis = featureAnalysis,
        )
        // The disclaimer sits inside the scrolling column after the card, so it scrolls with the
        // content rather than staying pinned.
        EvaluationResultDisclaimerFooter(bottomAvoidHeight = bottomAvoidHeight)
    }
}

@Preview(showBackground = true, name = "Smti Result Content")
@Composable
private fun SmtiResultContentPreview() {
    NookclientTheme {
        // The preview builds its tags through smtiTagStringsToStyledTags, so the chips show the
        // palette colors.
        SmtiResultContent(
            resultTypeName = "融合者",
            description = "你往往以柔的方式达成目标，也愿意在熟悉与成长之间找到平衡。",
            resultImageUrl = "",
            dimensions = listOf(
                SmtiDimension(
                    label = "关怀共感",
                    percentage = 0.71f,
                ),
                SmtiDimension(
                    label = "果敢自立",
                    percentage = 0.47f,
                ),
                SmtiDimension(
                    label = "创变突破",
                    percentage = 0.58f,
                ),
                SmtiDimension(
                    label = "循常守序",
                    percentage = 0.63f,
                ),
            ),
            tags = smtiTagStringsToStyledTags(listOf("关怀", "护航")),
            featureAnalysis =
                "你能察觉到别人情绪里的潜台词，也愿意把这份感受转化为实际的帮助；在节律与目标上你更偏向「循序推进」，不喜欢突然打乱节奏；面对突发变化，你会尽量保持沟通与调整空间，既不愿硬碰硬，也不愿完全被动接受。\n\n这让你成为一个既能照顾他人感受、也能把事情稳稳接住的人。",
        )
    }
}
