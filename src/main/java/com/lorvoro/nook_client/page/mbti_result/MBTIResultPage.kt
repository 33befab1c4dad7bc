/*
 * Builds the MBTI test result page in Compose. A full-screen Box holds two layers: a column padded
 * below the status bar, and a save-and-share pill button laid over the bottom edge. The column has
 * a top bar and a scrolling white card showing the hero card, personality stages, dimension bars
 * and feature sections, followed by a disclaimer. Because the button covers the bottom of the
 * scroll area, the scroll content gets extra bottom padding so its end can scroll clear. The
 * favorite star appears only for a positive questionnaire id, and taps on it are dropped while a
 * favorite request is running.
 */
package com.lorvoro.nook_client.page.mbti_result

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.mbti_result.data.MBTIResultModel
import com.lorvoro.nook_client.page.mbti_result.sample.MBTIResultSample
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

/**
 * Stateless screen: the caller supplies the model, the favorite state and every click handler, and
 * gets taps back through the callbacks.
 */
@Composable
fun MBTIResultScreen(
    model: MBTIResultModel,
    onBackClick: () -> Unit,
    onRetakeClick: () -> Unit,
    onSaveAndShareClick: () -> Unit,
    questionnaireId: Long = 0L,
    modifier: Modifier = Modifier,
    favorited: Boolean = false,
    favoriteRequesting: Boolean = false,
    onFavoriteToggleClick: (() -> Unit)? = null,
) {
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // The navigation bar inset is read in pixels and converted with the current density, because
    // it is added to dp values below.
    val navBottom = with(density) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    }
    // Example: with a 24dp navigation bar, the padding is 16dp + button height + button bottom
    // inset + 24dp, which matches the space the overlaid button takes. Without it, the disclaimer
    // would end up under the button.
    val scrollBottomPadding =
        16.dp + MBTIResultLayout.bottomButtonHeight + MBTIResultLayout.bottomButtonBottomInset + navBottom
    val resultPageTitle = stringResource(R.string.mbti_result_screen_title)
    val retakeLabel = stringResource(R.string.mbti_result_retake)
    // The default id of 0 hides the star, so callers without a saved questionnaire get no favorite
    // control.
    val showFavorite = questionnaireId > 0L
    // The wrapper is rebuilt only when the in-flight flag or the callback changes. It ignores taps
    // while a request is pending or when no callback is given, so the top bar always receives a
    // non-null lambda.
    val onFav = remember(favoriteRequesting, onFavoriteToggleClick) {
        {
            if (!favoriteRequesting && onFavoriteToggleClick != null) onFavoriteToggleClick()
        }
    }
    // Later children of this Box draw on top, so the button box declared after the column overlays
    // the scroll content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MBTIResultLayout.pageBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only the status bar inset is applied here; the navigation bar is handled through the
        // scroll padding and the button's own insets.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MBTIResultTopBar(
                title = resultPageTitle,
                onBack = onBackClick,
                trailingRetakeLabel = retakeLabel,
                onRetakeClick = onRetakeClick,
                showFavorite = showFavorite,
                favorited = favorited,
                onFavoriteClick = onFav,
            )
            Spacer(Modifier.height(8.dp))
            // weight(1f) gives the scroll column the height left under the top bar, so
            // verticalScroll gets bounded constraints. Padding placed after verticalScroll becomes
            // part of the scrollable content rather than a fixed margin.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState)
                    .padding(
                        top = 12.dp,
                        bottom = scrollBottomPadding,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Modifier order matters here: the outer horizontal padding sets the card's
                // margin, clip and background shape the white card, and the last padding insets
                // the content inside it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.White)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    MBTIHeroCard(
                        model = model,
                        false,
                        false,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(16.dp))
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Personality stages and feature sections use the same block renderer with
                        // 12dp spacing; an empty list just leaves the surrounding spacers.
                        model.personalityStages.forEach { section ->
                            MBTISectionBlock(section)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // The dimension bars sit between the stage sections and the feature sections.
                    MBTIDimensionBars(
                        dimensions = model.dimensionScores,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(16.dp))
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        model.featureSections.forEach { section ->
                            MBTISectionBlock(section)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // minLines and maxLines are both 2, so the disclaimer always takes exactly two
                // lines of height and longer text is cut off.
                Text(
                    text = stringResource(R.string.eval_disclaimer_body),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 25.dp),
                    color = ColorPalette.black_alpha20,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    minLines = 2,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontSize = 11.sp, fontWeight = FontWeight.Normal
                    ),
                )
            }
        }
        // The navigation bar inset and bottomButtonBottomInset here are the same terms used in
        // scrollBottomPadding. Change both together, or the content and the button will overlap.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(bottom = MBTIResultLayout.bottomButtonBottomInset),
            contentAlignment = Alignment.Center,
        ) {
            // The button has a fixed 238 by 52 dp size, and its trailing content lambda is left
            // empty.
            MBTIPrimaryPillButton(
                text = stringResource(R.string.eval_save_and_share),
                onClick = onSaveAndShareClick,
                modifier = Modifier.size(238.dp, 52.dp),
            ) {
            }
        }
    }
}

/**
 * Reusable top bar with a back button at the start, a single-line title, and a trailing row
 * holding an optional retake chip and an optional star. Each part is aligned inside the same Box
 * independently, so the title stays centered whatever the side widths are.
 */
@Composable
fun MBTIResultTopBar(
    title: String,
    onBack: () -> Unit,
    trailingRetakeLabel: String,
    onRetakeClick: () -> Unit,
    showFavorite: Boolean,
    favorited: Boolean,
    onFavoriteClick: () -> Unit,
    modifier: Modifier = Modifier,
    titleColor: Color = MBTIResultLayout.primaryText,
    backgroundColor: Color = Color.Transparent,
    showRetake: Boolean = true,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        NookCircleBackButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart),
        )

        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = titleColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = pingFangScFontFamily,
            maxLines = 1
        )

        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // showRetake defaults to true, so callers must opt out to hide the chip.
            if (showRetake) {
                // The interaction source is remembered only while the chip is shown. Passing
                // indication = null removes the ripple, as the inline comments note.
                val retakeInteraction = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .size(width = 40.dp, height = 20.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .border(
                            width = 1.dp,
                            color = ColorPalette.theme,
                            shape = RoundedCornerShape(5.dp),
                        )
                        .clickable(
                            interactionSource = retakeInteraction, // 指定交互源（用于手势检测）
                            indication = null, // null 表示不显示任何点击反馈（如波纹效果）
                            onClick = onRetakeClick // 点击回调
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = trailingRetakeLabel,
                        color = ColorPalette.theme,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = pingFangScFontFamily,
                        lineHeight = 12.sp
                    )
                }
            }
            if (showFavorite) {
                // The filled "collected" icon shows when favorited is true; otherwise the outline
                // icon is used.
                val starRes = if (favorited) {
                    R.drawable.icon_task_collected
                } else {
                    R.drawable.icon_task_un_collect
                }
                // Like the retake chip, the star has no click indication and no content
                // description.
                val starInteraction = remember { MutableInteractionSource() }
                Image(
                    painter = painterResource(starRes),
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .clickable(
                            interactionSource = starInteraction,
                            indication = null,
                            onClick = onFavoriteClick,
                        ),
                )
            }
        }
    }
}

/**
 * Renders the screen with the sample INFJ model. Because questionnaireId keeps its default of 0,
 * the preview shows the retake chip but no star.
 */
@PreviewWithHardwareFrame
@Composable
private fun MBTIResultScreenPreview() {
    NookclientTheme {
        MBTIResultScreen(
            model = MBTIResultSample.resultInfj(),
            onBackClick = {},
            onRetakeClick = {},
            onSaveAndShareClick = {},
        )
    }
}
