/*
 * Draws a chat message's strategy plan card, either as one card or as a horizontally paged
 * carousel of cards with a row of page dots. StrategyPlanCardCell reads the items from the
 * message, draws nothing when there is no card or no items, and passes each item to
 * SinglePlanCard, which lays out the accent bar, title, bookmark star and body text. Bookmark taps
 * are not handled here: they are passed up as the message plus the index of the tapped item. Most
 * paddings, sizes and font sizes are multiplied by the LocalScreenScale factor.
 */
package com.lorvoro.nook_client.chatbot.message

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.chatbot.LocalScreenScale
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.StrategyPlanItem
import com.lorvoro.nook_client.ui.theme.ColorPalette

private val CardShape = RoundedCornerShape(32.dp)
private val CardBackgroundColor = Color.White
private val TitleColor = ColorPalette.surfaceSlate0F172A
private val ContentColor = ColorPalette.textPrimary
private val AccentBarColor = ColorPalette.theme
private val DotActiveColor = ColorPalette.theme
private val DotInactiveColor = ColorPalette.neutralD9D9D9

@Composable
fun StrategyPlanCardCell(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    onBookmarkClick: (ChatMessage, Int) -> Unit = { _, _ -> }
) {
    // A message without a strategyPlanCard returns here, so the cell emits no layout at all.
    val card = message.strategyPlanCard ?: return
    val items = card.resolvedItems()
    // An empty item list also returns early, so the pager below never gets zero pages.
    if (items.isEmpty()) return

    val currentMessage = message
    // Logs each item's id, bookmark flag and title every time this function recomposes.
    Log.d(
        "StrategyFavorite",
        "StrategyPlanCardCell compose: messageId=${currentMessage.id} items=${
            items.map { item ->
                "id=${item.id} isBookmarked=${item.isBookmarked} title=${item.title}"
            }
        }"
    )

    // Scale factor applied to dp and sp values, e.g. at s = 1.5 the vertical padding of 10 becomes
    // 15.dp.
    val s = LocalScreenScale.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = (10 * s).dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With one item there is no pager and no dots, the card is inset more on the end side (56
        // versus 21 before scaling), and the bookmark callback always reports index 0.
        if (items.size == 1) {
            SinglePlanCard(
                item = items[0],
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = (21 * s).dp,
                        top = 0.dp,
                        end = (56 * s).dp,
                        bottom = 0.dp
                    ),
                onBookmarkClick = {
                    onBookmarkClick(currentMessage, 0)
                }
            )
        } else {
            val pageCount = items.size
            val pagerState = rememberPagerState(pageCount = { pageCount })
            // Tallest measured page height in px, so all pages share the same height
            val maxContentHeight = remember { mutableStateOf(0) }
            // Converts the stored pixel height to dp for the height modifiers below.
            val maxContentHeightDp = with(LocalDensity.current) { maxContentHeight.value.toDp() }

            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth()
            ) {
                // Each page is the available width minus a fixed, unscaled 77.dp, e.g. 360.dp
                // gives 283.dp pages; at s = 1 the first page ends at 304.dp and, after the 21.dp
                // gap, 35.dp of the next page shows.
                val pageWidth = maxWidth - 77.dp
                // beyondViewportPageCount equal to the item count keeps every page composed, so
                // every page reports its height through onSizeChanged. The pager height stays
                // unset until a page has reported a non-zero height.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (maxContentHeight.value > 0) Modifier.height(maxContentHeightDp)
                            else Modifier
                        ),
                    contentPadding = PaddingValues(
                        start = (21 * s).dp,
                        end = (21 * s).dp
                    ),
                    pageSize = PageSize.Fixed(pageWidth),
                    beyondViewportPageCount = items.size,
                    pageSpacing = (21 * s).dp,
                    userScrollEnabled = true
                ) { page ->
                    SinglePlanCard(
                        item = items[page],
                        modifier = Modifier
                            .fillMaxWidth()
                            .onSizeChanged { size ->
                                if (size.height > maxContentHeight.value) {
                                    // The stored height only ever grows, so it ends at the tallest
                                    // page and does not shrink if content later gets shorter;
                                    // shorter pages are then given that height so all cards line
                                    // up.
                                    maxContentHeight.value = size.height
                                }
                            }
                            .then(
                                if (maxContentHeight.value > 0) Modifier.height(maxContentHeightDp)
                                else Modifier
                            ),
                        onBookmarkClick = { onBookmarkClick(currentMessage, page) }
                    )
                }
            }

            // Gap between the pager and the page dots.
            Spacer(modifier = Modifier.height((12 * s).dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy((6 * s).dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One dot per item; the dot for pagerState.currentPage is larger (8 versus 6
                // before scaling) and uses the active colour, and the dots recompose as the
                // current page changes.
                repeat(items.size) { index ->
                    Box(
                        modifier = Modifier
                            .size(
                                if (index == pagerState.currentPage) (8 * s).dp else (6 * s).dp
                            )
                            .clip(CircleShape)
                            .background(
                                if (index == pagerState.currentPage) DotActiveColor
                                else DotInactiveColor
                            )
                    )
                }
            }
        }
    }
}

/**
 * Draws one plan item as a rounded white card with a shadow; the caller supplies the width and, in
 * the pager, the shared height.
 */
@Composable
private fun SinglePlanCard(
    item: StrategyPlanItem,
    modifier: Modifier = Modifier,
    onBookmarkClick: () -> Unit = {}
) {
    val s = LocalScreenScale.current
    val cardShape = RoundedCornerShape((32 * s).dp)
    // The shadow comes before the clip and uses clip = false, so it is drawn outside the rounded
    // shape; padding comes last, so the white background also fills the padded area.
    Column(
        modifier = modifier
            .shadow(
                elevation = 8.dp,
                shape = cardShape,
                clip = false,
                ambientColor = ColorPalette.black_alpha1A,
                spotColor = ColorPalette.black_alpha1A
            )
            .clip(cardShape)
            .background(CardBackgroundColor)
            .padding((24 * s).dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The title uses 16 * s sp, while scaledSpacing (14 * s) serves both as the accent bar
        // height in dp and as the body font size in sp.
        val baseSize = 16f
        val scaledSize = baseSize * s
        val scaledSpacing = (14 * s)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Thin vertical accent bar, 2 wide and 14 high before scaling, shown to the left of
            // the title.
            Box(
                modifier = Modifier
                    .width((2 * s).dp)
                    .height(scaledSpacing.dp)
                    .clip(RoundedCornerShape((4 * s).dp))
                    .background(AccentBarColor)
            )
            Spacer(modifier = Modifier.width((5 * s).dp))
            // weight(1f) gives the title all width left over, which keeps the star pinned to the
            // end of the row.
            Text(
                text = item.title,
                modifier = Modifier.weight(1f),
                fontSize = scaledSize.sp,
                fontWeight = FontWeight.SemiBold,
                color = TitleColor
            )
            // The star is a fixed 16.dp and is not scaled. It shows the filled or outline icon
            // from item.isBookmarked, and a tap only calls onBookmarkClick, so the icon changes
            // only when a new item is passed in.
            Image(
                painter = painterResource(
                    id = if (item.isBookmarked) R.drawable.ic_strategy_star
                    else R.drawable.ic_strategy_star_outline
                ),
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp)
                    .clickable(onClick = onBookmarkClick)
            )
        }
        // The gap between the title and the body equals the title font size, read as dp.
        Spacer(modifier = Modifier.height(scaledSize.dp))
        // The body line height is 22 * s sp.
        Text(
            text = item.content,
            fontSize = scaledSpacing.sp,
            lineHeight = (22 * s).sp,
            color = ContentColor
        )
    }
}
