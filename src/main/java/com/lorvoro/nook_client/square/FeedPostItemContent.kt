/*
 * Renders one feed post from a lazy list as a full-width, clickable column with 16dp padding that
 * holds a FeedCard. An 8dp tinted divider follows the card unless the post is the last one in
 * postItems.
 */
package com.lorvoro.nook_client.square

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.ui.theme.ColorPalette

@Composable
internal fun LazyItemScope.FeedPostItemContent(
    feedPostItems: List<Any?>,
    index: Int,
    onPostClick: (CommunityPostItemKt) -> Unit,
    onAuthorClick: (CommunityPostItemKt) -> Unit,
    postItems: State<List<CommunityPostItemKt>>,
) {
    // The cast throws if the entry at index is not a CommunityPostItemKt.
    val post = feedPostItems[index] as CommunityPostItemKt
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onPostClick(post) }
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Avatar taps go to onAuthorClick, and taps anywhere else in the column go to onPostClick.
        FeedCard(
            post = post,
            onAvatarClick = { onAuthorClick(post) },
        )
        // The index is checked against postItems, not feedPostItems. With 3 posts the lastIndex is
        // 2, so indices 0 and 1 get a divider and index 2 does not.
        if (index < postItems.value.lastIndex) {
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .background(ColorPalette.squareVideoOverlayWhite),
            )
        }
    }
}
