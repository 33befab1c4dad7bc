/*
 * Renders the energy detail screen in Compose from a TaskUiState produced by a TaskViewModel that
 * EnergyScreen creates and asks to reload once on entry. EnergyScreen collects that state and
 * hands it unchanged to a header block with the energy total and a one-line summary, and to a card
 * holding a six-value radar and the talent description sections. A transparent top bar is drawn
 * over the scrolling list. When talent stats first become non-null, a tracking event fires once,
 * and the same stats drive both the summary's strongest and weakest dimension and the radar
 * values.
 */
package com.lorvoro.nook_client.page.energy

import android.app.Application
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.page.home.task.TalentDescSection
import com.lorvoro.nook_client.page.home.task.TaskUiState
import com.lorvoro.nook_client.page.home.task.TaskViewModel
import com.lorvoro.nook_client.page.online.TalentStats
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import com.lorvoro.nook_client.ui.theme.zLabsBitmap12pxCN

/**
 * Entry composable: owns the view model, triggers the load, fires the one-time tracking event and
 * lays out the list with the top bar on top of it.
 */
@Composable
fun EnergyScreen(
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val application = context.applicationContext as Application
    // remember keeps one TaskViewModel instance across recompositions; because it is built
    // directly rather than obtained through a ViewModel provider, a fresh composition builds a new
    // instance and the effect below reloads again.
    val viewModel = remember { TaskViewModel(application, false) }
    val uiState by viewModel.uiState.collectAsState()
    // Keyed on viewModel, which stays the same for the composition, so reloadEnergyForDetail runs
    // once when the screen enters composition and not on every state change.
    LaunchedEffect(viewModel) {
        viewModel.reloadEnergyForDetail()
    }
    // Guard flag so the entry event is sent at most once per composition, even if talentStats is
    // later replaced by another non-null value.
    var hasTrackedEntry by remember { mutableStateOf(false) }

    val talentStats = uiState.talentStats
    // Restarts whenever the talentStats reference changes; the first non-null value sends the
    // event with the energy value read from uiState at that moment.
    LaunchedEffect(talentStats) {
        if (!hasTrackedEntry && talentStats != null) {
            hasTrackedEntry = true
            Tracker.trackWithThirdPartyVendors(
                "home_hexagon_entry_click",
                mapOf("current_total_score" to uiState.energyValue.toString()),
            )
        }
    }

    val bottomContentPadding = 24.dp
    // The list starts below the overlaid top bar: status bar inset plus 72dp, for example 24dp +
    // 72dp = 96dp of top padding.
    val contentTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 72.dp

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        ColorPalette.profileBackgroundTop,
                        ColorPalette.background,
                        ColorPalette.background,
                    ),
                ),
            ),
    ) {
        // The list and the top bar share this Box, so items scroll underneath the bar instead of
        // being pushed down by it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = contentTopPadding,
                end = 16.dp,
                bottom = bottomContentPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item {
                EnergyInfoContainer(uiState = uiState)
            }
            item {
                EnergyGlassCard(uiState = uiState)
            }
        }

        // Declared after the list so it is drawn above it.
        EnergyTransparentTopBar(onBack = onBack)
    }
}

@Preview(
    name = "EnergyScreenPreview",
    showBackground = true,
    widthDp = 393,
    heightDp = 852,
)
@Composable
private fun EnergyScreenPreview() {
    NookclientTheme { EnergyScreen(onBack = {}) }
}

/**
 * Back button sits at the start, while the title is centered on the full bar width rather than on
 * the space left after the button.
 */
@Composable
private fun EnergyTransparentTopBar(
    onBack: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(WindowInsets.statusBars.asPaddingValues())
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        NookCircleBackButton(onBack)

        Text(
            text = stringResource(R.string.energy_page_title),
            modifier = Modifier.align(Alignment.Center),
            color = ColorPalette.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun EnergyInfoContainer(
    uiState: TaskUiState,
) {
    val configuration = LocalConfiguration.current
    // Height scales with screen width against a 414dp design width: 414dp gives 176dp, and 393dp
    // gives 393 / 414 × 176 ≈ 167.1dp.
    val containerHeight = (configuration.screenWidthDp / 414f * 176f).dp

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(containerHeight),
        contentAlignment = Alignment.Center,
    ) {
        // The side images are pinned to the left and right edges at the container height;
        // FillHeight keeps their aspect ratio, so their width follows that height.
        Image(
            painter = painterResource(R.drawable.energy_detail_side_left),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .height(containerHeight),
            contentScale = ContentScale.FillHeight,
        )
        Image(
            painter = painterResource(R.drawable.energy_detail_side_right),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .height(containerHeight),
            contentScale = ContentScale.FillHeight,
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Same width ratio as the container: 40dp at 414dp wide, about 37.97dp at 393dp.
                val iconSize = (LocalConfiguration.current.screenWidthDp / 414f * 40f).dp
                Box(modifier = Modifier.size(iconSize), contentAlignment = Alignment.Center) {
                    Image(
                        painter = painterResource(R.drawable.icon_task_state),
                        contentDescription = stringResource(R.string.task_energy_label),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Clamped to 0..9999, then zero-padded to four digits: 42 → "0042", -5 →
                    // "0000", 12345 → "9999".
                    Text(
                        text = "%04d".format(uiState.energyValue.coerceIn(0, 9999)),
                        color = ColorPalette.textPrimary,
                        fontSize = 45.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = zLabsBitmap12pxCN,
                    )
                    // The row bottom-aligns the two texts; this lifts the small label 2dp against
                    // the large number.
                    Text(
                        text = stringResource(R.string.task_energy_label),
                        modifier = Modifier.offset(y = (-2).dp),
                        color = ColorPalette.textPrimary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = zLabsBitmap12pxCN,
                    )
                }
            }
            // With stats present, the summary names the highest and lowest dimension; without
            // them, a generic subtitle is shown instead.
            val talentStats = uiState.talentStats
            if (talentStats != null) {
                val (advantageDim, riskDim) = computeAdvantageAndRiskDimensions(talentStats)
                // Exhaustive when over EnergyDimension, so adding a constant forces an update here
                // and in the risk mapping below.
                val advantageLabel = when (advantageDim) {
                    EnergyDimension.WEALTH -> stringResource(R.string.energy_dim_wealth)
                    EnergyDimension.EMOTION -> stringResource(R.string.energy_dim_emotion)
                    EnergyDimension.SOCIAL -> stringResource(R.string.energy_dim_social)
                    EnergyDimension.SPORT -> stringResource(R.string.energy_dim_sport)
                    EnergyDimension.ART -> stringResource(R.string.energy_dim_art)
                    EnergyDimension.DIET -> stringResource(R.string.energy_dim_diet)
                }
                val riskLabel = when (riskDim) {
                    EnergyDimension.WEALTH -> stringResource(R.string.energy_dim_wealth)
                    EnergyDimension.EMOTION -> stringResource(R.string.energy_dim_emotion)
                    EnergyDimension.SOCIAL -> stringResource(R.string.energy_dim_social)
                    EnergyDimension.SPORT -> stringResource(R.string.energy_dim_sport)
                    EnergyDimension.ART -> stringResource(R.string.energy_dim_art)
                    EnergyDimension.DIET -> stringResource(R.string.energy_dim_diet)
                }
                // The template gets the advantage label as its first argument and the risk label
                // as its second.
                Text(
                    text = stringResource(R.string.energy_summary_template, advantageLabel, riskLabel),
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = ColorPalette.textBody595959,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
            } else {
                // The fallback text allows three lines, while the summary above allows only two.
                Text(
                    text = stringResource(R.string.energy_total_subtitle),
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = ColorPalette.textBody595959,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                )
            }
        }
    }
}

/**
 * A single linear scan for the largest and smallest stat. Strict comparisons mean ties keep the
 * earlier dimension in the order WEALTH, EMOTION, SOCIAL, SPORT, ART, DIET. Example: 3, 7, 1, 7,
 * 5, 1 gives EMOTION over SPORT and SOCIAL over DIET. When all six values are equal, both results
 * are WEALTH.
 */
private fun computeAdvantageAndRiskDimensions(stats: TalentStats): Pair<EnergyDimension, EnergyDimension> {
    val pairs = listOf(
        EnergyDimension.WEALTH to stats.wealth,
        EnergyDimension.EMOTION to stats.emotion,
        EnergyDimension.SOCIAL to stats.social,
        EnergyDimension.SPORT to stats.sport,
        EnergyDimension.ART to stats.art,
        EnergyDimension.DIET to stats.diet,
    )
    // The list always holds six entries, so first() has an element to seed both max and min.
    var maxDim = pairs.first().first
    var maxVal = pairs.first().second
    var minDim = pairs.first().first
    var minVal = pairs.first().second
    // The seed entry is skipped because it is already held as the current max and min.
    pairs.drop(1).forEach { (dimension, value) ->
        if (value > maxVal) {
            maxVal = value
            maxDim = dimension
        }
        if (value < minVal) {
            minVal = value
            minDim = dimension
        }
    }
    return maxDim to minDim
}

/**
 * Trims, then keeps at most maxChars characters, adding an ellipsis only when it cuts: "  abcdefgh
 * " → "abcdef…", "abcdef" stays as it is, and a blank input becomes "".
 */
private fun formatTagLabel(raw: String, maxChars: Int = 6): String {
    val trimmed = raw.trim()
    if (trimmed.length <= maxChars) return trimmed
    return trimmed.substring(0, maxChars) + "…"
}

/**
 * A 999dp corner radius is larger than any chip's height, so both ends are always fully rounded.
 */
@Composable
private fun EnergyTagChip(label: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(ColorPalette.energyTagPillBg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = ColorPalette.energyTagPillText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun EnergyGlassCard(
    uiState: TaskUiState,
) {
    val stats = uiState.talentStats
    // This order (diet, art, social, wealth, emotion, sport) differs from the scan order in
    // computeAdvantageAndRiskDimensions, and EnergyRadarView receives it positionally. Without
    // stats, six zeros are passed so the radar still gets a full list.
    val allHexagonValues = if (stats == null) List(6) { 0f } else listOf(
        stats.diet.toFloat(),
        stats.art.toFloat(),
        stats.social.toFloat(),
        stats.wealth.toFloat(),
        stats.emotion.toFloat(),
        stats.sport.toFloat()
    )
    val talentDescSections = uiState.talentDescSections
    // Shadow, border and card share the same 28dp shape so their outlines match. The card's own
    // elevation is 0, so only the modifier shadow shows, over a 74% white container.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 26.dp,
                shape = RoundedCornerShape(28.dp),
                ambientColor = ColorPalette.profileItemDivider,
                spotColor = ColorPalette.profileItemDivider,
            )
            .border(
                width = 1.dp,
                color = Color.White,
                shape = RoundedCornerShape(28.dp),
            ),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.74f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        // Outer Box whose size comes from the Column; the gradient layer uses matchParentSize, so
        // it covers the content without changing the measured size.
        Box(
            modifier = Modifier
                .fillMaxWidth(),
        ) {
            // Soft top-to-bottom gradient layer behind the card content.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(28.dp))
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                ColorPalette.surfaceF9F9,
                                Color.Transparent,
                            ),
                        ),
                        alpha = 0.6f,
                    ),
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Fixed 254dp square, centered on its own even though the Column aligns children
                // to the start.
                EnergyRadarView(
                    allHexagonValues,
                    Modifier
                        .size(254.dp)
                        .align(Alignment.CenterHorizontally),
                )
                Text(
                    text = stringResource(R.string.energy_radar_dimension_label),
                    modifier = Modifier.fillMaxWidth(),
                    color = ColorPalette.textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )

                // When there are no sections, the whole sections column is left out, so no extra
                // 16dp gap follows the label.
                if (talentDescSections.isNotEmpty()) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(27.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Sections render in list order, spaced 27dp apart.
                        talentDescSections.forEach { section ->
                            EnergySectionItem(section = section)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One description section: title, an optional row of tag chips, then the body text.
 */
@Composable
private fun EnergySectionItem(section: TalentDescSection) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = section.title,
            color = ColorPalette.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        if (section.tags.isNotEmpty()) {
            // The scroll state is remembered at this call position inside each section item, so
            // each section's tag row keeps its own scroll offset across recompositions.
            val scrollState = rememberScrollState()
            // Chips wider than the card scroll sideways instead of wrapping onto a second line.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(scrollState),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tag is trimmed and cut to six characters before becoming a chip.
                section.tags.forEach { tag ->
                    EnergyTagChip(label = formatTagLabel(tag))
                }
            }
        }
        Text(
            text = section.description,
            color = ColorPalette.textBody595959,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}
