/*
 * Shows the algorithm filing notice: a back header, then a scrolling area with two rounded,
 * shadowed cards built by AnnouncementCard. The first card lists five title/description string
 * pairs separated by AnnouncementDivider, and the second holds a clickable ICP row. The screen
 * opens nothing itself; the back and ICP taps go to the caller's lambdas. isValidIcpFilingUrl
 * stands apart and checks a link string against the filing host.
 */
package com.lorvoro.nook_client.settings

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Used for both the shadow outline and the clip, so the two corners match.
 */
private val AnnouncementCardRadius = 24.dp
/**
 * Shared by the cards, the rows and the divider, so card edges, row text and divider ends line up.
 */
private val AnnouncementHorizontalPadding = 16.dp
private val AnnouncementTitleColor = ColorPalette.surfaceSlate0F172A
private val AnnouncementDividerColor = Color(0xFFE5E5EB)
private val AnnouncementCardShadowColor = Color.Black.copy(alpha = 0.05f)

/** The only host an ICP filing link may point to. */
private const val ICP_FILING_HOST = "beian.miit.gov.cn"

/**
 * True only for an https address on the MIIT filing site, e.g. "https://beian.miit.gov.cn/#/home".
 * Anything else, including http and other hosts, is rejected.
 */
fun isValidIcpFilingUrl(url: String): Boolean {
    // The input is trimmed first, so surrounding spaces are accepted; if parsing throws,
    // runCatching yields null and the result is false.
    val uri = runCatching { Uri.parse(url.trim()) }.getOrNull() ?: return false
    return uri.scheme.equals("https", ignoreCase = true) &&
        uri.host.equals(ICP_FILING_HOST, ignoreCase = true)
}

/**
 * Algorithm filing notice: a card of label/description pairs (app, algorithm, category, purpose,
 * filing number) and an ICP filing row below it.
 */
@Composable
fun AlgorithmAnnouncementScreen(
    onBackClick: () -> Unit,
    onIcpFilingClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The list order is the display order; each pair holds a title resource id and its description
    // id.
    val entries = listOf(
        R.string.algorithm_announcement_app_title to R.string.algorithm_announcement_app_desc,
        R.string.algorithm_announcement_algorithm_title to R.string.algorithm_announcement_algorithm_desc,
        R.string.algorithm_announcement_category_title to R.string.algorithm_announcement_category_desc,
        R.string.algorithm_announcement_purpose_title to R.string.algorithm_announcement_purpose_desc,
        R.string.algorithm_announcement_record_number_title to R.string.algorithm_announcement_record_number_desc,
    )
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row outside the scroll area, so it stays in place while the cards scroll.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NookCircleBackButton(onClick = onBackClick)
            // weight(1f) gives the title all the space between the button and the spacer, and
            // TextAlign.Center centres the title within it.
            Text(
                text = stringResource(id = R.string.about_nook_record_info),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = ColorPalette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            // Balances the 40dp back button so the title stays centred.
            Spacer(modifier = Modifier.width(40.dp))
        }

        // weight(1f) comes before verticalScroll, so this area takes the height left below the
        // header and scrolls within it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            AnnouncementCard {
                // A divider goes before every row except the first, so the five entries get four
                // dividers and none at the card's top or bottom edge.
                entries.forEachIndexed { index, (titleRes, descRes) ->
                    if (index > 0) AnnouncementDivider()
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = AnnouncementHorizontalPadding, vertical = 14.dp)
                    ) {
                        Text(
                            text = stringResource(id = titleRes),
                            color = AnnouncementTitleColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 24.sp,
                        )
                        Text(
                            text = stringResource(id = descRes),
                            modifier = Modifier.padding(top = 4.dp),
                            color = ColorPalette.profileTextSecondary,
                            fontSize = 14.sp,
                            lineHeight = 21.sp,
                        )
                    }
                }
            }
            // A separate card in which the whole padded row is the tap target; onIcpFilingClick
            // carries no URL, so the caller decides where to go.
            AnnouncementCard {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onIcpFilingClick)
                        .padding(horizontal = AnnouncementHorizontalPadding, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) pushes the arrow to the far end of the row.
                    Text(
                        text = stringResource(id = R.string.algorithm_announcement_icp_row),
                        modifier = Modifier.weight(1f),
                        color = AnnouncementTitleColor,
                        fontSize = 16.sp,
                        lineHeight = 24.sp,
                    )
                    Icon(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(width = 7.4.dp, height = 12.dp),
                        tint = ColorPalette.profileTextPlaceholder,
                    )
                }
            }
        }
    }
}

/**
 * The modifier order matters. Padding comes first, so the outer margin stays outside the card. The
 * shadow is then drawn along the rounded outline. Clip comes after the shadow, so the shadow is
 * not cut off while the white background is still clipped to the corners.
 */
@Composable
private fun AnnouncementCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AnnouncementHorizontalPadding, vertical = 8.dp)
            .shadow(
                2.dp,
                RoundedCornerShape(AnnouncementCardRadius),
                ambientColor = AnnouncementCardShadowColor,
                spotColor = AnnouncementCardShadowColor,
            )
            .clip(RoundedCornerShape(AnnouncementCardRadius))
            .background(Color.White),
    ) {
        // Children stack vertically inside the card's Column.
        content()
    }
}

/**
 * Inset by the same horizontal padding as the rows, so the line starts and ends where the text
 * does.
 */
@Composable
private fun AnnouncementDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = AnnouncementHorizontalPadding),
        thickness = 1.dp,
        color = AnnouncementDividerColor,
    )
}
