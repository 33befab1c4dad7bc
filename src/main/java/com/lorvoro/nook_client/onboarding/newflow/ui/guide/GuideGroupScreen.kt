/*
 * Shows a three-page onboarding guide, and the visible page comes entirely from the OnboardingStep
 * passed in. The screen holds no page state of its own: skip taps, swipes and button taps are all
 * reported through onAction, and the page only changes once the caller sends back a new
 * currentStep. A header with the logo and the skip text sits above a swipeable content area, which
 * slides and fades between pages, and a bottom row passes the page index to a progress bar and a
 * button. Each page is built from the static GUIDE_PAGES list, with the illustration centred in a
 * fixed-ratio box and the text stacked by a custom measure policy.
 */
package com.lorvoro.nook_client.onboarding.newflow.ui.guide

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.onboarding.newflow.OnboardingAction
import com.lorvoro.nook_client.onboarding.newflow.OnboardingStep
import com.lorvoro.nook_client.onboarding.newflow.ui.common.noRippleClickable

// ── Guide Data ────────────────────────────────────────────────────────────────

private val GUIDE_PAGES = listOf(
    GuidePageData(
        title = "精准决策建议",
        subtitle = "基于AI大语言模型，为你提供每一个关键\n节点的逻辑推演与最优选方案。",
        illustrationRes = R.drawable.guide_1,
        illustrationMaxWidthRatio = 1.0f,
        illustrationMaxHeightRatio = 1.0f,
        decorationRes = R.drawable.onboarding_title_decoration_1,
    ),
    GuidePageData(
        title = "目标任务拆解",
        subtitle = "将宏大的人生规划，自动化为清晰\n可执行的今日任务。",
        illustrationRes = R.drawable.guide_2,
        illustrationMaxWidthRatio = 1.0f,
        illustrationMaxHeightRatio = 1.0f,
        decorationRes = R.drawable.onboarding_title_decoration_2,
    ),
    GuidePageData(
        title = "日常生活辅助",
        subtitle = "旅行攻略、理财建议、情感咨询，你的\n全能 AI 生活伙伴。",
        illustrationRes = R.drawable.guide_3,
        illustrationMaxWidthRatio = 1.0f,
        illustrationMaxHeightRatio = 1.0f,
        decorationRes = R.drawable.onboarding_title_decoration_3,
    ),
)

// ── Colours ───────────────────────────────────────────────────────────────────

private val BG_COLOR = Color(0xFFF3F3F1)
/**
 * TEXT_TITLE colours the page titles only, while TEXT_SUB is shared by the skip text and the
 * subtitles.
 */
private val TEXT_TITLE = Color(0xFF383838)
private val TEXT_SUB = Color(0xFF6B6B6B)

// ── Main Screen ───────────────────────────────────────────────────────────────

@Composable
fun GuideGroupScreen(
    currentStep: OnboardingStep,
    onAction: (OnboardingAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Maps the step to a 0-based index into GUIDE_PAGES; any step other than Guide2 or Guide3,
    // including steps outside the guide, shows the first page, so the index stays within the three
    // entries.
    val currentIndex = when (currentStep) {
        OnboardingStep.Guide2 -> 1
        OnboardingStep.Guide3 -> 2
        else -> 0
    }
    // Marks the last page, where the bottom button sends GuideStep3Cta instead of asking for the
    // next page.
    val isGuide3 = currentIndex == 2

    // Drag-to-navigate: a swipe over a quarter of the screen width changes the page
    val configuration = androidx.compose.ui.platform.LocalConfiguration.current
    val density = androidx.compose.ui.platform.LocalDensity.current
    // The threshold uses the device screen width, not the measured width of the content box; e.g.
    // a 360dp screen at density 3 gives 1080px, so a drag must pass 270px.
    val pageWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
    val nextThreshold = pageWidthPx * 0.25f

    // The background is painted on the outer Box, so it stays visible behind the page animation.
    Box(modifier = modifier.fillMaxSize().background(BG_COLOR), contentAlignment = Alignment.TopStart) {
        // ── Main Column (full screen) ─────────────────────────────────
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header: logo + skip
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The logo has a fixed size, so its drawable is scaled to fit 58 by 17.33dp
                // whatever its own dimensions.
                Image(
                    painter = painterResource(R.drawable.logo_nook_onboarding),
                    contentDescription = "NOOK",
                    modifier = Modifier.size(58.dp, 17.33.dp),
                )
                // The weighted spacer takes all free width, which pushes the skip text to the
                // right end of the header.
                Spacer(Modifier.weight(1f))
                // Skip text — borderless
                Text(
                    text = "跳过",
                    color = TEXT_SUB,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .noRippleClickable { onAction(OnboardingAction.Skip) }
                        .padding(horizontal = 12.dp, vertical = 11.dp),
                )
            }

            // Page content — swipe to navigate between pages
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .pointerInput(currentIndex) {
                        // pointerInput is keyed on currentIndex, so the gesture block restarts on
                        // every page change and the callbacks below read the current index;
                        // totalDrag is reset along with it.
                        var totalDrag = 0f
                        // No page follows the finger; the only decision is made on drag end from
                        // the summed horizontal distance, where negative means leftward, e.g.
                        // -300px against a 270px threshold asks for the next page.
                        detectHorizontalDragGestures(
                            onDragStart = { totalDrag = 0f },
                            onDragEnd = {
                                if (totalDrag < -nextThreshold) {
                                    // Swipe left in LTR → go to next page
                                    if (currentIndex < GUIDE_PAGES.lastIndex) {
                                        // This only reports the wanted index; nothing changes on
                                        // screen until the caller updates currentStep.
                                        onAction(OnboardingAction.GuidePagerSettled(currentIndex + 1))
                                    }
                                } else if (totalDrag > nextThreshold) {
                                    // Swipe right in LTR → go to previous page
                                    if (currentIndex > 0) {
                                        // On the first page a right swipe is ignored, just as a
                                        // left swipe on the last page is ignored above.
                                        onAction(OnboardingAction.GuidePagerSettled(currentIndex - 1))
                                    }
                                }
                                totalDrag = 0f
                            },
                            onDragCancel = { totalDrag = 0f },
                            onHorizontalDrag = { _, dragAmount ->
                                totalDrag += dragAmount
                            },
                        )
                    },
            ) {
                // Direction comes from comparing the target index with the initial index; with a
                // 1080px wide box, slide 0.1 gives 108px, so going forward the new page enters
                // from +108px while the old one leaves toward -108px, both fading over 320ms.
                AnimatedContent(
                    targetState = currentIndex,
                    transitionSpec = {
                        val slide = 0.1f // slide distance as a fraction of the full width
                        val forward = targetState > initialState
                        if (forward) {
                            (slideInHorizontally(tween(320)) { (it * slide).toInt() } + fadeIn(tween(320))) togetherWith
                                (slideOutHorizontally(tween(320)) { -(it * slide).toInt() } + fadeOut(tween(320)))
                        } else {
                            (slideInHorizontally(tween(320)) { -(it * slide).toInt() } + fadeIn(tween(320))) togetherWith
                                (slideOutHorizontally(tween(320)) { (it * slide).toInt() } + fadeOut(tween(320)))
                        }
                    },
                    label = "guidePageContent",
                ) { pageIndex ->
                    GuidePageContent(data = GUIDE_PAGES[pageIndex])
                }
            }

            // Bottom: progress bar (left) + morph CTA button (right)
            // 30dp gap below bar block
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 30.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Gets only the index; the count of pages is not passed along.
                GuideProgressBar(currentIndex)
                Spacer(Modifier.weight(1f))
                // The first argument is the last-page flag and the second is the click handler.
                GuideMorphButton(
                    isGuide3,
                    {
                        // Off the last page the index is at most 1, so currentIndex + 1 never goes
                        // past GUIDE_PAGES.lastIndex.
                        if (isGuide3) {
                            onAction(OnboardingAction.GuideStep3Cta)
                        } else {
                            onAction(OnboardingAction.GuidePagerSettled(currentIndex + 1))
                        }
                    },
                )
            }
        }
    }
}

// ── Page Content ──────────────────────────────────────────────────────────────

@Composable
private fun GuidePageContent(data: GuidePageData) {
    // The spacer weights 1, 1 and 0.5 share the leftover height as 40%, 40% and 20%, placing the
    // illustration and text block above centre.
    Column(modifier = Modifier.fillMaxSize()) {
        Spacer(Modifier.weight(1f))

        // Illustration box with 1.15:1 aspect ratio
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.15f),
            contentAlignment = Alignment.Center,
        ) {
            // With both ratios at 1.0 the image gets the whole box; e.g. a 360dp width gives a box
            // about 313dp tall, and ContentScale.Fit keeps the drawable's own proportions inside
            // it.
            Image(
                painter = painterResource(data.illustrationRes),
                contentDescription = null,
                modifier = Modifier.size(
                    width = maxWidth * data.illustrationMaxWidthRatio,
                    height = maxHeight * data.illustrationMaxHeightRatio,
                ),
                contentScale = ContentScale.Fit,
            )
        }

        Spacer(Modifier.weight(1f))

        // Custom Layout: title at the top, decoration 13dp below its top, subtitle 13dp below the decoration
        val guideTextLayout = remember {
            // The policy reads nothing from data, so the one remembered instance serves every
            // page.
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints,
                ): MeasureResult {
                    // Children are read by position, so the order of the content lambda
                    // (decoration, title, subtitle) must match; the decoration is capped at 191 by
                    // 26dp.
                    val pSize = measurables[0].measure(
                        constraints.copy(minWidth = 0, minHeight = 0,
                            maxWidth = 191.dp.roundToPx(), maxHeight = 26.dp.roundToPx())
                    )
                    // Title and subtitle drop the parent's minimums but keep its maximum width, so
                    // they can wrap within the padded width.
                    val tSize = measurables[1].measure(constraints.copy(minWidth = 0, minHeight = 0))
                    val sSize = measurables[2].measure(constraints.copy(minWidth = 0, minHeight = 0))
                    // gap1 is measured from the top of the title, not from its bottom, so the
                    // decoration starts 13dp down inside the title's area.
                    val gap1 = 13.dp.roundToPx()
                    val gap2 = 13.dp.roundToPx()
                    val pY = gap1
                    // The subtitle position depends only on the decoration's height; e.g. at
                    // density 3, with gaps of 39px and a 78px decoration, sY is 156, and a 100px
                    // subtitle makes totalH 256; the title's height is not used.
                    val sY = pY + pSize.height + gap2
                    val totalH = sY + sSize.height
                    // The decoration is placed before the title, so the title is drawn over it;
                    // the layout takes the full maximum width of the padded area.
                    return layout(constraints.maxWidth, totalH) {
                        pSize.place(0, pY)
                        tSize.place(0, 0)
                        sSize.place(0, sY)
                    }
                }
            }
        }
        // The 20dp side padding narrows the constraints the measure policy receives.
        Layout(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            content = {
                // 0 = decoration
                Image(
                    painter = painterResource(data.decorationRes),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                )
                // 1 = title
                Text(
                    text = data.title,
                    color = TEXT_TITLE,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Normal,
                )
                // 2 = subtitle
                Text(
                    text = data.subtitle,
                    color = TEXT_SUB,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Light,
                )
            },
            measurePolicy = guideTextLayout,
        )

        // Bottom spacer
        Spacer(Modifier.weight(0.5f))
    }
}

/**
 * Holds the fixed content of one guide page; the two Int fields are drawable resource ids, and the
 * ratios scale the illustration against its box.
 */
private data class GuidePageData(
    val title: String,
    val subtitle: String,
    val illustrationRes: Int,
    val illustrationMaxWidthRatio: Float,
    val illustrationMaxHeightRatio: Float,
    val decorationRes: Int,
)
