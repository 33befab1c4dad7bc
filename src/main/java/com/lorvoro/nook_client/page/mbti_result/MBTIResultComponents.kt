/*
 * Builds the Compose pieces of an MBTI result screen: a hero card with title, image and quote, a
 * fixed six-cell grid of related persons, titled text sections, percentage bars for each
 * dimension, and a pill-shaped button. Each piece is stateless and draws only what its arguments
 * give it. Model-based callers pass an `MBTIResultModel` and its nested types, while colours,
 * radii and heights come from `MBTIResultLayout` and `ColorPalette`. A `compact` flag in the hero
 * card swaps every spacing and image size for a smaller fractional set of values. The grid pads or
 * trims its input to exactly six people before laying out its two rows.
 */
package com.lorvoro.nook_client.page.mbti_result

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lorvoro.nook_client.page.mbti_result.data.MBTIResultModel
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily
import kotlin.math.max
import kotlin.math.min

/**
 * Overload that takes a whole model and forwards its subtitle, title prefix, result name, image
 * URL and quote, plus the layout flags, to the string-based overload. Named arguments keep
 * `showSubtitle` and `modifier` matched even though they come after the defaulted flags.
 */
@Composable
fun MBTIHeroCard(
    model: MBTIResultModel,
    compact: Boolean,
    showHeroContent: Boolean = true,
    modifier: Modifier = Modifier,
    showSubtitle: Boolean = true,
) {
    MBTIHeroCard(
        subtitle = model.subtitle,
        titlePrefix = model.titlePrefix,
        resultName = model.resultName,
        heroImageUrl = model.heroImageUrl,
        quote = model.quote,
        compact = compact,
        showHeroContent = showHeroContent,
        showSubtitle = showSubtitle,
        modifier = modifier,
    )
}

/**
 * Draws the hero card from plain values, so callers without a model can reuse it. `compact` picks
 * sizes, `showSubtitle` hides the top line, and `showHeroContent` hides the image and quote.
 */
@Composable
fun MBTIHeroCard(
    subtitle: String,
    titlePrefix: String,
    resultName: String,
    heroImageUrl: String?,
    quote: String,
    compact: Boolean,
    showHeroContent: Boolean = true,
    modifier: Modifier = Modifier,
    showSubtitle: Boolean = true,
) {
    val horizontalPadding = if (compact) {
        12.dp
    } else {
        24.dp
    }
    // `compact` is checked first, so a compact card always gets 11.19dp, whether or not hero
    // content is shown. A full card gets 14dp under the quote, or 16dp when only the titles are
    // shown.
    val bottomPadding = when {
        compact -> 11.19.dp
        showHeroContent -> 14.dp
        else -> 16.dp
    }
    val topPadding = if (compact) 13.82.dp else 16.dp
    val subtitleSpacing = if (compact) 6.91.dp else 8.dp
    val titleSpacing = if (compact) 6.91.dp else 8.dp
    val imageSpacing = if (compact) 12.53.dp else 17.dp
    val quoteSpacing = if (compact) 13.03.dp else 15.dp

    // The shadow comes before `clip`, so it draws outside the rounded outline and is not cut off.
    // Background and border are drawn inside the clipped shape. Padding is applied last, so
    // content is inset but the border stays on the card's edge.
    Box(
        modifier = modifier
            .shadow(
                elevation = 6.dp,
                shape = RoundedCornerShape(MBTIResultLayout.cardCornerRadius),
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.04f),
                spotColor = Color.Black.copy(alpha = 0.04f),
            )
            .clip(RoundedCornerShape(MBTIResultLayout.cardCornerRadius))
            .background(MBTIResultLayout.cardBackground)
            .border(
                width = 1.dp,
                color = MBTIResultLayout.cardBorder,
                shape = RoundedCornerShape(MBTIResultLayout.cardCornerRadius),
            )
            .padding(
                start = horizontalPadding,
                end = horizontalPadding,
                top = topPadding,
                bottom = bottomPadding,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The subtitle and the spacer after it are toggled together, so hiding the subtitle
            // leaves no empty gap above the title prefix.
            if (showSubtitle) {
            Text(
                text = subtitle,
                style = TextStyle(
                    color = MBTIResultLayout.subtitleColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = pingFangScFontFamily,
                    letterSpacing = 2.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
            Spacer(Modifier.height(subtitleSpacing))
            }
            Text(
                text = titlePrefix,
                style = TextStyle(
                    color = MBTIResultLayout.titlePrefixColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = pingFangScFontFamily,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
            Spacer(Modifier.height(titleSpacing))
            // The result name is limited to one line, and no `overflow` is set, so a long name is
            // clipped rather than ellipsised.
            Text(
                text = resultName,
                style = TextStyle(
                    color = MBTIResultLayout.resultNameColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = pingFangScFontFamily,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                maxLines = 1,
            )
            // Everything below the result name, including the image box, the quote and their
            // spacers, appears only when `showHeroContent` is true.
            if (showHeroContent) {
                Spacer(Modifier.height(imageSpacing))

                val heroImageWidth = if (compact) 238.43.dp else 276.dp
                val heroImageHeight = if (compact) 161.54.dp else 187.dp

                // The image area has a fixed size: 276×187dp for a full card, or 238.43×161.54dp
                // when compact. It is clipped to 24dp corners, so the layout does not depend on
                // the image's own size.
                Box(
                    modifier = Modifier
                        .size(heroImageWidth, heroImageHeight)
                        .clip(RoundedCornerShape(24.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null, empty or whitespace-only URL skips loading and shows the emoji
                    // placeholder instead.
                    if (!heroImageUrl.isNullOrBlank()) {
                        val context = LocalContext.current
                        // The request is remembered with the URL as its key, so it is rebuilt only
                        // when the URL changes and not on every recomposition.
                        // `allowHardware(false)` asks Coil for a non-hardware bitmap.
                        val imgRequest = remember(heroImageUrl) {
                            ImageRequest.Builder(context)
                                .data(heroImageUrl)
                                .allowHardware(false)
                                .build()
                        }
                        AsyncImage(
                            model = imgRequest,
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        // The placeholder scales with the box height. For a full card this is 187
                        // × 0.45 = 84.15sp, and for a compact card it is 161.54 × 0.45 ≈ 72.69sp.
                        Text(
                            text = "🧠",
                            fontSize = (heroImageHeight.value * 0.45f).sp,
                        )
                    }
                }

                Spacer(Modifier.height(quoteSpacing))
                // The quote is centred and limited to two lines of 15sp height, with an ellipsis
                // at the cut.
                Text(
                    text = quote,
                    style = TextStyle(
                        color = MBTIResultLayout.quoteColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = pingFangScFontFamily,
                        lineHeight = 15.sp,
                        textAlign = TextAlign.Center,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * 联想人物网格：固定展示 6 格（两行各 3 个），不足时以空白人物补齐，多余的截断。
 * 有 avatarUrl 时才加载图片；为空时只显示卡片背景与姓名。
 */
@Composable
fun MBTIRelatedPersonsGrid(
    persons: List<MBTIResultModel.RelatedPerson>,
    cellSize: Dp? = null,
    horizontalGap: Dp = 10.dp,
    verticalGap: Dp = 12.dp,
    labelFontSize: TextUnit = 10.sp,
    modifier: Modifier = Modifier,
) {
    // The list is normalised once for each new `persons` value. For example, 2 people become 2
    // real cells plus 4 blank ones with an empty name and a null avatar, while 8 people keep only
    // the first 6. The `subList` calls below rely on the size always being 6.
    val list = remember(persons) {
        if (persons.size >= 6) persons.take(6) else persons + List(6 - persons.size) { MBTIResultModel.RelatedPerson("", null) }
    }
    // When a fixed `cellSize` is given, every cell is a `cellSize` square, and the caller's
    // modifier alone decides the grid's width.
    if (cellSize != null) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(verticalGap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            listOf(list.subList(0, 3), list.subList(3, 6)).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(horizontalGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { person ->
                        MBTIRelatedPersonCell(person, cellSize, cellSize, labelFontSize)
                    }
                }
            }
        }
    } else {
        // With no fixed size, each card's width comes from the width the parent allows. There are
        // three cards and two gaps per row, and each card is capped at 110dp.
        BoxWithConstraints(modifier = modifier) {
            val maxCardWidth = 110.dp
            // Worked example with the default 10dp gap and a 360dp container: the gaps take 20dp,
            // leaving 340dp, so each candidate card is 113.33dp. The cap cuts this to 110dp,
            // giving a grid 350dp wide. With a 300dp container, each card is 93.33dp and no cap
            // applies.
            val totalHGap = horizontalGap * 2
            val availableWidth = maxWidth - totalHGap
            val candidateWidth = availableWidth / 3f
            val effectiveCardWidth = minOf(candidateWidth, maxCardWidth)
            val gridWidth = effectiveCardWidth * 3f + totalHGap
            // 卡片宽度被上限截住时，网格按实际宽度居中
            val gridContainerModifier = if (effectiveCardWidth < candidateWidth) {
                Modifier
                    .width(gridWidth)
                    .align(Alignment.Center)
            } else {
                Modifier.fillMaxWidth()
            }

            Column(
                modifier = gridContainerModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(horizontalGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    list.subList(0, 3).forEach { person ->
                        MBTIRelatedPersonCell(person, effectiveCardWidth, effectiveCardWidth, labelFontSize)
                    }
                }
                // This branch puts an explicit spacer between its two rows, which gives the same
                // vertical gap as `spacedBy` in the fixed-size branch.
                Spacer(Modifier.height(verticalGap))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(horizontalGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    list.subList(3, 6).forEach { person ->
                        MBTIRelatedPersonCell(person, effectiveCardWidth, effectiveCardWidth, labelFontSize)
                    }
                }
            }
        }
    }
}

/**
 * Draws one grid cell: a rounded 12dp thumbnail of `cellWidth` × `thumbHeight`, with the name 5dp
 * below it. Both grid branches pass the same value for width and height, so the thumbnails are
 * square.
 */
@Composable
private fun MBTIRelatedPersonCell(
    person: MBTIResultModel.RelatedPerson,
    cellWidth: Dp,
    thumbHeight: Dp,
    nameFontSize: TextUnit = 10.sp,
) {
    // The column width equals the thumbnail width, so a long name wraps within the cell instead of
    // widening it.
    Column(
        modifier = Modifier.width(cellWidth),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        val shape = RoundedCornerShape(12.dp)
        // The palette background is drawn even when there is no image. This keeps blank padding
        // cells visible as empty cards, and fills any bands that `ContentScale.Fit` leaves around
        // a non-square avatar.
        Box(
            modifier = Modifier
                .size(cellWidth, thumbHeight)
                .clip(shape)
                .background(ColorPalette.windowNavBarLight),
            contentAlignment = Alignment.TopStart,
        ) {
            if (!person.avatarUrl.isNullOrBlank()) {
                AsyncImage(
                    model = person.avatarUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Spacer(Modifier.height(5.dp))
        // The line height equals the font size, which keeps the text tight under the thumbnail. No
        // line limit is set, so a long name adds more lines.
        Text(
            text = person.name,
            color = MBTIResultLayout.primaryText,
            fontSize = nameFontSize,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            lineHeight = nameFontSize,
        )
    }
}

/**
 * Draws a rounded card with the section title and then its body. `maxBodyLines` defaults to
 * `Int.MAX_VALUE`, which means no truncation. A smaller value cuts the body with an ellipsis.
 */
@Composable
fun MBTISectionBlock(
    section: MBTIResultModel.Section,
    maxBodyLines: Int = Int.MAX_VALUE,
    titleFontSize: TextUnit = 14.sp,
    bodyFontSize: TextUnit = 14.sp,
    titleBodySpacing: Dp = 8.dp,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MBTIResultLayout.sectionBackground)
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = section.title,
            color = MBTIResultLayout.sectionTitleColor,
            fontSize = titleFontSize,
            fontWeight = FontWeight.Medium,
            fontFamily = pingFangScFontFamily,
            lineHeight = titleFontSize,
        )
        Spacer(Modifier.height(titleBodySpacing))
        Text(
            text = section.body,
            color = MBTIResultLayout.primaryText,
            fontSize = bodyFontSize,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            lineHeight = bodyFontSize * 20f / 14f,
            maxLines = maxBodyLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun MBTIDimensionBars(
    dimensions: List<MBTIResultModel.DimensionScore>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Builds one bar per dimension, with 12dp between them. A negative score becomes ratio 0.
        // A score of 73 gives 0.73, and a score above 100 gives a ratio above 1, which the row
        // clamps when drawing the fill.
        dimensions.forEach { dimension ->
            val ratio = (max(dimension.score, 0) / 100f)
            MBTIDimensionRow(
                label = dimension.label,
                score = dimension.score,
                ratio = ratio,
            )
        }
    }
}

@Composable
private fun MBTIDimensionRow(
    label: String,
    score: Int,
    ratio: Float,
) {
    // Only negative scores are raised to 0 for the label. A score of 120 is still shown as "120%".
    val displayScore = max(score, 0)
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = label,
                color = MBTIResultLayout.primaryText,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = pingFangScFontFamily,
            )
            Spacer(Modifier.width(8.dp))
            // This box takes all the width left after the label, so aligning the percentage to
            // `CenterEnd` pins it to the row's right edge.
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = "$displayScore%",
                    modifier = Modifier.align(Alignment.CenterEnd),
                    color = MBTIResultLayout.mutedText,
                    fontSize = 10.sp,
                    fontFamily = pingFangScFontFamily,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The 8dp track is the full width, and the accent fill sits inside it starting from the
        // left.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(MBTIResultLayout.dimensionTrack),
            contentAlignment = Alignment.TopStart,
        ) {
            // The fill fraction is clamped to between 0.01 and 1. A score of 0 still shows a 1%
            // sliver, and anything at or over 100 fills the whole track.
            Box(
                modifier = Modifier
                    .fillMaxWidth(max(min(ratio, 1f), 0.01f))
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(4.dp))
                    .background(MBTIResultLayout.accent),
            )
        }
    }
}

/**
 * Draws a fully rounded button, because the corner radius is half of `bottomButtonHeight`.
 * `Primary` is dark with white text and no border. `Secondary` is white with primary-coloured text
 * and a 1dp light border.
 */
@Composable
fun MBTIPrimaryPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: MBTIPillButtonStyle = MBTIPillButtonStyle.Primary,
    leadingIcon: @Composable (() -> Unit)? = null,
) {
    val radius = MBTIResultLayout.bottomButtonHeight / 2
    val baseColor = when (style) {
        MBTIPillButtonStyle.Primary -> Color(0xFF232323)
        MBTIPillButtonStyle.Secondary -> Color.White
    }
    val faceColor = when (style) {
        MBTIPillButtonStyle.Primary -> Color.White
        MBTIPillButtonStyle.Secondary -> MBTIResultLayout.primaryText
    }
    val borderColorModifier = when (style) {
        MBTIPillButtonStyle.Primary -> null
        MBTIPillButtonStyle.Secondary -> Color(0xFFE5E5E5)
    }
    // The interaction source is remembered and passed with a null `indication`, so pressing the
    // button shows no ripple or press highlight.
    val interactionSource = remember { MutableInteractionSource() }

    // The caller's modifier comes first, then the fixed height, so a caller cannot change the
    // height by passing one. The clip comes before the background so the fill gets round ends.
    val segmentModifier = modifier
        .height(MBTIResultLayout.bottomButtonHeight)
        .clip(RoundedCornerShape(radius))
        .background(baseColor)
        .then(
            if (borderColorModifier != null) {
                Modifier.border(
                    width = 1.dp,
                    color = borderColorModifier,
                    shape = RoundedCornerShape(MBTIResultLayout.bottomButtonHeight / 2),
                )
            } else {
                Modifier
            }
        )
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        )
        .padding(horizontal = 16.dp)

    Box(
        modifier = segmentModifier,
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When a leading icon is given, it sits 8dp to the left of the label in the centred
            // row.
            leadingIcon?.invoke()
            Text(
                text = text,
                color = faceColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = pingFangScFontFamily,
            )
        }
    }
}

/**
 * Preview of the full-size hero card, built from `MBTIResultModel.stub()` at a width of 320dp,
 * with the subtitle and hero content shown by default.
 */
@Preview(showBackground = true, widthDp = 320)
@Composable
private fun MBTIHeroCardPreview() {
    Box(
        modifier = Modifier.padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        MBTIHeroCard(
            model = MBTIResultModel.stub(),
            compact = false,
        )
    }
}
