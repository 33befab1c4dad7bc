/*
 * Renders a normal evaluation result as a white rounded card with a header (small icon, a
 * formatted questionnaire line, a large result title), an analysis card and an optional footer
 * slot, with a large decorative image drawn over its top end corner. NormalResultContent places
 * that card and a disclaimer footer in one vertically scrolling column. The card's padding,
 * analysis line-limit and footer parameters let other callers, such as a share poster, reuse the
 * same layout. The preview wraps nothing in the theme.
 */
package com.lorvoro.nook_client.page.evaluation.result

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import com.lorvoro.nook_client.ui.theme.alimamaShuHeiTi

/**
 * When sharePosterFooter is null, the analysis card carries the 20dp bottom spacing itself. When
 * it is given, the footer is placed in its own padded column instead. analysisContentMaxLines is
 * passed unchanged to the analysis card.
 */
@Composable
fun NormalResultMainCard(
    questionnaireTitle: String,
    resultTitle: String,
    analysis: String,
    modifier: Modifier = Modifier,
    sharePosterFooter: (@Composable () -> Unit)? = null,
    analysisContentMaxLines: Int? = null,
    outerTopPadding: Dp = 20.dp,
    /** 卡片左右外间距；分享海报传 0 */
    horizontalPadding: Dp = 16.dp,
) {
    // Titles of up to 8 characters get 30sp and longer ones 24sp. For example, a 10-character
    // title uses 24sp. Length counts UTF-16 chars, not glyphs.
    val resultTitleFontSize = if (resultTitle.length <= 8) 30 else 24
    // The image is 135dp wide and shifted 11dp past the end edge, so 124dp of it lies inside the
    // card. Reserving that width keeps the header text from running under the image.
    val titleBlockEndPadding = 124.dp
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding)
            .padding(top = outerTopPadding),
    ) {
        // The background is a separate sibling sized by matchParentSize, so it follows the
        // Column's measured height. Because Box draws children in order, it stays beneath both the
        // Column and the later Image.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(ColorPalette.white, RoundedCornerShape(24.dp)),
        )
        Column(modifier = Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp)),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 142.dp)
                        .padding(
                            start = 20.dp,
                            top = 24.dp,
                            end = titleBlockEndPadding,
                        ),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_result_small),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                contentScale = ContentScale.Fit,
                            )
                        }
                        Spacer(modifier = Modifier.size(4.dp))
                        Text(
                            text = stringResource(
                                R.string.eval_scan_result_title,
                                questionnaireTitle,
                            ),
                            modifier = Modifier.weight(1f),
                            color = ColorPalette.textPrimary_alpha80,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                            ),
                        )
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = resultTitle,
                        color = ColorPalette.theme,
                        style = MaterialTheme.typography.headlineSmall.copy(
                            fontSize = resultTitleFontSize.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = alimamaShuHeiTi,
                            lineHeight = 48.sp,
                        ),
                    )
                }
            }
            EvaluationFeatureAnalysisCard(
                title = stringResource(R.string.eval_cognitive_analysis_prefix),
                content = analysis,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = if (sharePosterFooter == null) 20.dp else 0.dp),
                contentMaxLines = analysisContentMaxLines,
            )
            if (sharePosterFooter != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp)
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 20.dp),
                ) {
                    sharePosterFooter()
                }
            }
        }
        // Drawn last so it sits above the background and text. TopEnd alignment in the outer Box
        // lines it up with the card's top, because outerTopPadding is applied to that Box itself.
        Image(
            painter = painterResource(id = R.drawable.ic_result_large),
            contentDescription = null,
            modifier = Modifier
                .size(width = 135.dp, height = 142.dp)
                .align(Alignment.TopEnd)
                .offset(x = 11.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
fun NormalResultContent(
    modifier: Modifier = Modifier,
    questionnaireTitle: String,
    bottomAvoidHeight: Dp,
    resultTitle: String,
    analysis: String,
) {
    // The remembered state keeps the scroll position across recompositions of this composable.
    val scrollState = rememberScrollState()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(scrollState),
    ) {
        NormalResultMainCard(
            questionnaireTitle = questionnaireTitle,
            resultTitle = resultTitle,
            analysis = analysis,
        )

        // The disclaimer follows the card inside the same scrolling column, so it scrolls with the
        // result rather than staying fixed.
        EvaluationResultDisclaimerFooter(bottomAvoidHeight = bottomAvoidHeight)
    }
}

@Preview(showBackground = true)
@Composable
private fun NormalResultContentPreview() {
    NookclientTheme {}
}
