/*
 * Builds Compose pieces for an evaluation result page and its share poster: a feature analysis
 * card, a disclaimer footer, a poster footer with a generated QR code, a list of percentage bars
 * and a scrolling row of tag chips. Each public composable only takes data and lays it out, with
 * colors from ColorPalette or DimensionBarColors and text from string resources. The poster footer
 * is the one piece that keeps state: it remembers the QR bitmap made from its URL. The private bar
 * and chip composables each draw a single item for their public list.
 */
package com.lorvoro.nook_client.page.evaluation.result

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.qrcode.QRCodeUtils
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme

/** 测评结果页：特征分析卡，标题 + 正文；[contentMaxLines] 非空时超出部分省略。 */
@Composable
fun EvaluationFeatureAnalysisCard(
    title: String,
    content: String,
    modifier: Modifier = Modifier,
    contentMaxLines: Int? = null,
) {
    // The background comes before padding, so the rounded 16 dp card fill covers the padding, and
    // the title and body sit 16 dp inside its edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(ColorPalette.evalFeatureAnalysisCardBackground, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Text(
            title,
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium),
            color = ColorPalette.evalFeatureAnalysisTitle,
        )
        Spacer(Modifier.height(8.dp))
        // With no contentMaxLines the limit is Int.MAX_VALUE with Clip, so the whole body shows.
        // With contentMaxLines = 3, text past the third line is cut and ends with an ellipsis.
        Text(
            text = content,
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 20.sp),
            color = ColorPalette.textPrimary,
            overflow = if (contentMaxLines != null) TextOverflow.Ellipsis else TextOverflow.Clip,
            maxLines = contentMaxLines ?: Int.MAX_VALUE,
        )
    }
}

/**
 * 测评结果页底部：居中免责说明，其下为 [bottomAvoidHeight] 高度的占位。
 */
@Composable
fun EvaluationResultDisclaimerFooter(
    bottomAvoidHeight: Dp,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The two padding calls add up to 8 dp above and 32 dp on each side, which narrows the
        // centered disclaimer to the full width minus 64 dp.
        Text(
            text = stringResource(R.string.eval_disclaimer_body),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .padding(horizontal = 32.dp),
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal),
            textAlign = TextAlign.Center,
            color = ColorPalette.black_alpha20,
            )
        // Leaves bottomAvoidHeight of empty space below the disclaimer. Passing 0.dp adds nothing,
        // so the text then ends at the bottom of the column.
        Spacer(modifier = Modifier.height(bottomAvoidHeight))
    }
}

/** 分享海报底部：分隔线、话题 + 引导文案、二维码、免责说明。 */
@Composable
fun EvaluationResultSharePosterFooter(
    modifier: Modifier = Modifier,
    qrUrl: String = "https://poster.example/",
    titleText: String = stringResource(R.string.eval_share_poster_hashtag),
) {
    // Keyed on qrUrl, the QR bitmap is built once per URL and reused across recompositions. It is
    // rebuilt only when qrUrl changes. It is made at 240 by 240 pixels and then drawn scaled into
    // the 65 dp box below.
    val qrBitmap = remember(qrUrl) {
        QRCodeUtils.createQRCode(qrUrl, 240, 240)
    }
    Column(modifier = modifier.fillMaxWidth()) {
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 1.dp,
            color = ColorPalette.black_alpha05,
        )
        // Text column on the left, QR box on the right, both centered on the row's vertical axis.
        // The row has 16 dp of padding above and 12 dp below.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column() {
                // The hashtag title is kept to one line with an ellipsis, so a long titleText
                // cannot push the row taller.
                Text(
                    text = titleText,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                    color = ColorPalette.evalSharePosterHashtag,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.eval_share_poster_qr_download_cta),
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.Normal),
                    color = ColorPalette.textPrimary,
                )
            }
            // The weighted spacer takes all leftover width, which pins the QR box to the right
            // edge whatever the length of the text.
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .size(65.dp)
                    .background(ColorPalette.surfaceGrayF5F5F5),
                contentAlignment = Alignment.Center,
            ) {
                // If QRCodeUtils returns null, the grey 65 dp box shows placeholder text in place
                // of the code.
                if (qrBitmap != null) {
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.size(65.dp),
                    )
                } else {
                    Text(
                        text = stringResource(R.string.eval_share_poster_qr_placeholder),
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal),
                        color = ColorPalette.textPrimary,
                    )
                }
            }
        }
        // The same disclaimer string as EvaluationResultDisclaimerFooter, but with only 4 dp below
        // and no side padding or trailing spacer.
        Text(
            text = stringResource(R.string.eval_disclaimer_body),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal),
            textAlign = TextAlign.Center,
            color = ColorPalette.black_alpha20,
        )
    }
}

/** SMTI 维度偏好：百分比柱状条列表。 */
@Composable
fun DimensionBarList(
    dimensions: List<SmtiDimension>,
    modifier: Modifier = Modifier,
) {
    // Bars are stacked 12 dp apart in list order. An empty list gives an empty column.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        dimensions.forEach { d ->
            SmtiDimensionBar(d)
        }
    }
}

/**
 * Shows the label and the percentage on one row, then an 8 dp track with a proportional fill
 * beneath them.
 */
@Composable
private fun SmtiDimensionBar(dimension: SmtiDimension) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = dimension.label,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium),
                color = DimensionBarColors.label,
            )
            Text(
                text = "${(dimension.percentage * 100).toInt()}%",
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 10.sp, fontWeight = FontWeight.Medium),
                color = DimensionBarColors.value,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(9999.dp))
                .background(DimensionBarColors.barBackground),
        ) {
            // The fill width is the percentage clamped to 0..1 of the track width, so 0.45 fills
            // 45% and -0.1 shows no fill. The 9999 dp corner radius rounds both the track and the
            // fill into pill ends.
            Box(
                modifier = Modifier
                    .fillMaxWidth(dimension.percentage.coerceIn(0f, 1f))
                    .height(8.dp)
                    .clip(RoundedCornerShape(9999.dp))
                    .background(DimensionBarColors.barFill),
            )
        }
    }
}

/** SMTI 标签横向滚动列表，按顺序循环使用配色。 */
@Composable
fun TagChipList(
    tags: List<SmtiTag>,
    modifier: Modifier = Modifier,
) {
    // Pairs of (text color, background color), used in order as the chips are drawn.
    val palette = listOf(
        ColorPalette.planRewardGreen to ColorPalette.planRewardPillBg,
        ColorPalette.profileAvatarInnerRing to ColorPalette.surfaceBlueDBEAFE,
        ColorPalette.energyTagPillText to ColorPalette.energyTagPillBg,
        ColorPalette.warning to ColorPalette.myEntryHistoryCardBg,
    )
    // horizontalScroll lets the chips run past the screen width, and the row scrolls sideways
    // instead of wrapping.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tags.forEachIndexed { index, tag ->
            val (fg, bg) = palette[index % palette.size]
            SmtiTagChip(tag, fg, bg)
        }
    }
}

@Composable
private fun SmtiTagChip(
    tag: SmtiTag,
    textColor: Color,
    backgroundColor: Color,
) {
    // The background is drawn before padding, so the 52 dp rounded fill wraps the text plus 12 dp
    // on each side and 6 dp above and below. For a one-line chip this radius is larger than half
    // the height, which gives round ends.
    Box(
        modifier = Modifier
            .background(backgroundColor, RoundedCornerShape(52.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = tag.text,
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
            color = textColor,
        )
    }
}

/**
 * Each preview renders at 360 dp width on a background, inside NookclientTheme, so the theme
 * values read by the components resolve.
 */
@Preview(showBackground = true, widthDp = 360)
@Composable
private fun EvaluationFeatureAnalysisCardPreview() {
    NookclientTheme {

    }
}

@Preview(showBackground = true, widthDp = 360)
@Composable
private fun EvaluationResultDisclaimerFooterPreview() {
    NookclientTheme {

    }
}

@Preview(showBackground = true, widthDp = 360)
@Composable
private fun DimensionBarListPreview() {
    NookclientTheme {

    }
}

@Preview(showBackground = true, widthDp = 360)
@Composable
private fun TagChipListPreview() {
    NookclientTheme {

    }
}

@Preview(showBackground = true, widthDp = 360)
@Composable
private fun EvaluationResultSharePosterFooterPreview() {
    NookclientTheme {

    }
}
