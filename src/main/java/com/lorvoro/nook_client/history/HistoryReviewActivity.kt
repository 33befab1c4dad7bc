/*
 * Shows the history review as a timeline. The activity collects the view model's uiState and
 * passes its loading flag and items to HistoryReviewScreen, which shows a spinner, an empty state
 * or a LazyColumn. Items are grouped by date label plus weekday; each group becomes one
 * HistoryTimelineGroupRow, and each item in it becomes a HistoryReviewCard. A card keeps its own
 * expanded flag, and toggling it swaps the one-line summary for the full content, shows a progress
 * bar for unfinished items and rotates the arrow. Markdown is drawn into a TextView hosted by
 * AndroidView, using the object returned by MarkdownRenderer.get.
 */
package com.lorvoro.nook_client.history

import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.chatbot.ProvideScreenScale
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import android.text.TextUtils
import android.widget.TextView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.chatbot.LocalScreenScale
import com.lorvoro.nook_client.chatbot.message.MarkdownRenderer
import com.lorvoro.nook_client.ui.components.MineEmptyState
import com.lorvoro.nook_client.ui.components.MineFlowTitleBar
import com.lorvoro.nook_client.ui.components.MineTimelineStrip
import com.lorvoro.nook_client.ui.components.mineTimelineRowHorizontalPadding
import com.lorvoro.nook_client.ui.components.mineTimelineToContentSpacing
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 历史回顾页面。
 */
class HistoryReviewActivity : BaseActivity() {

    /**
     * Created lazily on first access and scoped to this activity, so it survives configuration
     * changes.
     */
    private val viewModel: HistoryReviewViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @Composable
    override fun ComposeContent() {
        // Each new uiState value recomposes this content, and isLoading and items are read from
        // the same snapshot.
        val uiState by viewModel.uiState.collectAsState()

        NookclientTheme {
            ProvideScreenScale {
                HistoryReviewScreen(
                    onBack = { finish() },
                    isLoading = uiState.isLoading,
                    items = uiState.items
                )
            }
        }
    }
}

@Composable
private fun HistoryReviewPreviewContent() {
    NookclientTheme {
        HistoryReviewScreen(onBack = {}, isLoading = false, items = emptyList())
    }
}


@Composable
fun HistoryReviewScreen(
    onBack: () -> Unit,
    isLoading: Boolean = false,
    items: List<HistoryReviewItem> = emptyList()
) {
    // Read separately from statusBarsPadding below, so the empty state can be told how much height
    // sits above it.
    val statusBarPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    Box(
        modifier = Modifier.fillMaxSize().background(ColorPalette.background).statusBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(top = 10.dp, bottom = 16.dp)
        ) {
            MineFlowTitleBar(
                title = stringResource(R.string.my_history_review),
                onBack = onBack,
                horizontalPadding = 16.dp,
                verticalPadding = 0.dp,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            // Clips the content area to 24dp rounded top corners, so list content scrolling under
            // them is cut off.
            Surface(
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)),
                color = Color.Transparent
            ) {
                when {
                    // The spinner replaces the content only when nothing is loaded yet; a reload
                    // while items are present keeps the list on screen.
                    isLoading && items.isEmpty() -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = ColorPalette.theme)
                        }
                    }
                    items.isEmpty() -> {
                        // Reached only when not loading and there are no items. With a 24dp status
                        // bar, topOccupiedHeight is 10 + 24 + 40 = 74dp, where the 10dp is this
                        // Column's top padding.
                        MineEmptyState(
                            title = stringResource(R.string.history_review_empty_title),
                            subtitle = stringResource(R.string.history_review_empty_subtitle),
                            topOccupiedHeight = 10.dp + statusBarPadding + 40.dp
                        )
                    }
                    else -> {
                        // One group per date label and weekday, in the order the items arrive
                        val grouped = remember(items) {
                            // groupBy merges non-adjacent items with the same key into the first
                            // group. For example, dateLabel "03.16" with weekday "Mon" gives the
                            // key "03.16_Mon". The grouping is recomputed only when items changes.
                            items.groupBy { "${it.dateLabel}_${it.weekday}" }.map { (key, list) ->
                                HistoryReviewDateGroup(
                                    key = key,
                                    dateLabel = list.first().dateLabel,
                                    weekday = list.first().weekday,
                                    items = list
                                )
                            }
                        }

                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(
                                top = 20.dp,
                                bottom = 16.dp
                            )
                        ) {
                            // Keys come from the group key, which groupBy makes unique, so scroll
                            // position and each card's remembered state follow the group rather
                            // than its position. Index 0 marks the first group.
                            itemsIndexed(
                                items = grouped,
                                key = { _, group -> group.key }
                            ) { index, group ->
                                HistoryTimelineGroupRow(
                                    group = group,
                                    isFirst = index == 0,
                                    isLast = index == grouped.lastIndex
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Two items with different dates give two groups, and only the first has the accent dot.
 */
@Preview(showBackground = true)
@Composable
private fun HistoryReviewScreenPreview() {
    NookclientTheme {
        HistoryReviewScreen(
            onBack = {},
            isLoading = false,
            items = listOf(
                HistoryReviewItem(
                    id = 1L,
                    dateLabel = "03.16",
                    weekday = "Mon",
                    progressText = "输出 85%",
                    progressHighlight = "85",
                    isFinished = false,
                    summary = "... key insights ...",
                    fullContent = "## Clean Code\n\nKey insights...\n\n- Point one\n- Point two"
                ),
                HistoryReviewItem(
                    id = 2L,
                    dateLabel = "03.15",
                    weekday = "Sun",
                    progressText = "输出 70%",
                    progressHighlight = "70",
                    isFinished = false,
                    summary = "... thread safety ...",
                    fullContent = "## Java Concurrency\n\nThread safety content..."
                )
            )
        )
    }
}

/**
 * Draws one date group: the timeline strip on the left, then a date heading and the group's cards
 * stacked below it.
 */
@Composable
fun HistoryTimelineGroupRow(
    group: HistoryReviewDateGroup,
    isFirst: Boolean,
    isLast: Boolean
) {
    // IntrinsicSize.Max makes the row as tall as its tallest child's intrinsic height, so a child
    // that fills its height spans the whole card column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Max)
            .padding(horizontal = mineTimelineRowHorizontalPadding),
        verticalAlignment = Alignment.Top
    ) {
        // Only the first group's dot is accented and gets a 1dp white border; the others get a
        // zero-width transparent border.
        MineTimelineStrip(
            isFirstDotAccent = isFirst,
            accentDotBorderWidth = if (isFirst) 1.dp else 0.dp,
            accentDotBorderColor = if (isFirst) Color.White else Color.Transparent
        )
        Spacer(modifier = Modifier.width(mineTimelineToContentSpacing))
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                modifier = Modifier.height(18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.height(18.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Setting lineHeight equal to fontSize and dropping font padding shrinks the
                    // line to the glyph size; the -1dp offset then nudges it within the 18dp box.
                    Text(
                        text = "${group.dateLabel} ${group.weekday}",
                        modifier = Modifier.offset(y = (-1).dp),
                        style = TextStyle(
                            fontSize = 13.sp,
                            color = ColorPalette.profileTextSecondary,
                            lineHeight = 13.sp,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            group.items.forEachIndexed { index, item ->
                HistoryReviewCard(item = item)
                // Cards are 10dp apart with no gap after the last; the 16dp spacer below separates
                // this group from the next.
                if (index != group.items.lastIndex) {
                    Spacer(modifier = Modifier.height(10.dp))
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Frosted card with a progress header, an expand toggle, an optional progress bar and Markdown
 * text.
 */
@Composable
private fun HistoryReviewCard(
    item: HistoryReviewItem
) {
    val progressLabel = stringResource(R.string.history_review_progress_label)
    // Keyed on item.id, so the card starts collapsed again whenever it is shown for a different
    // item.
    var expanded by remember(item.id) { mutableStateOf(false) }
    val progressValue = remember(item.progressHighlight) {
        // Keeps only the digits and reads them as a percent clamped to 0..1. "85" gives 0.85,
        // "8.5" becomes 85 and so 0.85, and "120" clamps to 1.0. No digits, or a number too large
        // for Int, gives 0.
        val progressNum = item.progressHighlight.filter { it.isDigit() }.toIntOrNull() ?: 0
        (progressNum / 100f).coerceIn(0f, 1f)
    }
    val density = LocalDensity.current
    // Converted to px because Brush gradient extents take pixels, not dp.
    val cornerRadiusPx = with(density) { 24.dp.toPx() }
    val glowHeightPx = with(density) { 80.dp.toPx() }
    val cardGradientShape = RoundedCornerShape(24.dp)
    val isFinished = item.isFinished
    // Finished items get a green percent; the others use the theme colour.
    val percentColor = if (isFinished) Color(0xFF059669) else ColorPalette.theme
    // Modifiers apply in order: the shadow is drawn outside the clip. Three backgrounds then
    // stack: 74% white, a faint white glow over the top 80dp, and a surface tint that fades out
    // over the top 24dp, matching the corner radius. The white border comes next, and padding
    // comes last, so the content sits inside all of them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 13.dp,
                shape = cardGradientShape,
                ambientColor = ColorPalette.profileItemDivider,
                spotColor = ColorPalette.profileItemDivider
            )
            .clip(cardGradientShape)
            .background(Color.White.copy(alpha = 0.74f))
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = 0.06f)
                    ),
                    startY = 0f,
                    endY = glowHeightPx
                )
            )
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        ColorPalette.surfaceF9F9.copy(alpha = 0.6f),
                        Color.Transparent
                    ),
                    startY = 0f,
                    endY = cornerRadiusPx
                )
            )
            .border(1.dp, Color.White, cardGradientShape)
            .padding(start = 24.dp, top = 24.dp, end = 21.dp, bottom = 24.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label group the remaining width, which keeps the toggle button
            // at the end of the row.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.height(24.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(
                        text = progressLabel,
                        modifier = Modifier.offset(y = (-0.5f).dp),
                        style = TextStyle(
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = ColorPalette.profileTextPrimary,
                            lineHeight = 15.sp,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
                Box(
                    modifier = Modifier.height(24.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Shows the raw highlight string, so "85" displays as 85%.
                    Text(
                        text = "${item.progressHighlight}%",
                        modifier = Modifier.offset(y = 0.5f.dp),
                        style = TextStyle(
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = percentColor,
                            lineHeight = 15.sp,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
                // Compares the string exactly and independently of isFinished, so the icon appears
                // for "100" but not for "100.0".
                if (item.progressHighlight == "100") {
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(
                        modifier = Modifier.height(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_history_finished),
                            contentDescription = null,
                            modifier = Modifier
                                .size(24.dp)
                                .offset(y = 0.5f.dp)
                        )
                    }
                }
            }
            // Flipping expanded drives the arrow rotation, the progress bar, and whether the
            // summary or fullContent is rendered.
            IconButton(
                onClick = { expanded = !expanded },
                modifier = Modifier
                    .size(24.dp)
                    .clip(RoundedCornerShape(12.dp))
            ) {
                Image(
                    painter = painterResource(id = R.drawable.icon_up),
                    contentDescription = null,
                    modifier = Modifier
                        .width(12.dp)
                        .height(6.dp)
                        .rotate(if (expanded) 180f else 0f)
                )
            }
        }
        // The bar appears only for expanded, unfinished items.
        if (expanded && !item.isFinished) {
            Spacer(modifier = Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(ColorPalette.neutralE0)
            ) {
                // At 0 the fill is omitted; otherwise it covers progressValue of the track, so
                // 0.85 fills 85% of the width.
                if (progressValue > 0f) {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(progressValue)
                            .background(ColorPalette.tintBlue99C6FF)
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Collapsed cards show the summary on one line; expanded cards show fullContent with no
        // line limit.
        HistoryReviewMarkdownText(
            text = if (expanded) item.fullContent else item.summary,
            expanded = expanded,
            modifier = Modifier.padding(end = 3.dp)
        )
    }
}

/**
 * Hosts a TextView inside Compose and renders Markdown into it.
 */
@Composable
private fun HistoryReviewMarkdownText(
    text: String,
    expanded: Boolean,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Remembered once for the life of this composable and not rebuilt on recomposition.
    val markwon = remember { MarkdownRenderer.get(context) }
    val densityValue = density.density
    val screenScale = LocalScreenScale.current
    // factory runs once to create the TextView, and update runs after it and on each recomposition
    // that brings new text, expanded state, density or scale. Both set the same properties, so the
    // reused view stays in step with the current inputs.
    AndroidView(
        modifier = modifier.fillMaxWidth(),
        factory = { ctx ->
            TextView(ctx).apply {
                MarkdownRenderer.applyBaseStyle(
                    textView = this,
                    density = densityValue,
                    scale = screenScale
                )
                ellipsize = TextUtils.TruncateAt.END
                // Int.MAX_VALUE lifts the line limit; 1 combined with END ellipsizing cuts the
                // text to one line ending in an ellipsis.
                maxLines = if (expanded) Int.MAX_VALUE else 1
                markwon.setMarkdown(this, text)
            }
        },
        update = { view ->
            MarkdownRenderer.applyBaseStyle(
                textView = view,
                density = densityValue,
                scale = screenScale
            )
            view.ellipsize = TextUtils.TruncateAt.END
            view.maxLines = if (expanded) Int.MAX_VALUE else 1
            markwon.setMarkdown(view, text)
        }
    )
}
