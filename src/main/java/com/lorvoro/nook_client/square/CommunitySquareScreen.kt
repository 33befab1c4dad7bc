/*
 * Shows the community square as one vertically scrolling list: a realm entry row, an optional lab
 * banner, an optional today-task card, a feed heading, and then either the feed rows or a
 * placeholder. CommunitySquareScreen collects each view-model flow into a State object and builds
 * the LazyColumn from those values, so a change in any flow rebuilds the item list. A snapshotFlow
 * over the list's layout reports when the user nears the end and hands that signal to
 * LoadMoreFeedPostsCollector. FeedCard renders one post: it splits the comma-separated cover
 * string into media, picks a video, single-image or grid layout, highlights #topics in the body,
 * and keeps a like toggle local to the card.
 */
package com.lorvoro.nook_client.square

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.foundation.border
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp


// State unwrappers for the lazy list builder, which is not composable and reads the collected
// states directly.
private fun showLabPromptOf(state: State<Boolean>): Boolean = state.value
private fun todayTasksOf(state: State<List<TodayTaskItemKt>>): List<TodayTaskItemKt> = state.value
private fun todayTaskLoadingOf(state: State<Boolean>): Boolean = state.value
private fun feedPostsOf(state: State<List<CommunityPostItemKt>>): List<CommunityPostItemKt> = state.value
private fun feedLoadingOf(state: State<Boolean>): Boolean = state.value

// Every feed row has the same (null) content type.
private fun communitySquareContentType(list: List<CommunityPostItemKt>): (Int) -> Any? =
    FeedPostContentTypeLambda(list)

// Row content for the feed: a post click opens the post, the card's action opens the author.
private fun communitySquareItemContent(
    list: List<CommunityPostItemKt>,
    onFeedClick: (CommunityPostItemKt) -> Unit,
    onUserClick: (CommunityPostItemKt) -> Unit,
    feedState: State<List<CommunityPostItemKt>>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    FeedPostItemContent(list, index, onFeedClick, onUserClick, feedState)
}

/*
 * The square screen composable, which collects the view model's flows and lays
 * out the banners, task list and feed inside a lazy column.
 */
@Composable
fun CommunitySquareScreen(
    viewModel: CommunitySquareViewModel,
    modifier: Modifier = Modifier,
    onGoToLabEntrance: () -> Unit = {},
    onGoToRealmDetail: (RealmItemKt) -> Unit = {},
    onGoToOfficialTaskList: () -> Unit = {},
    onGoToOfficialTaskDetail: (TodayTaskItemKt) -> Unit = {},
    onGoToFeedDetail: (CommunityPostItemKt) -> Unit = {},
    onGoToUserProfile: (CommunityPostItemKt) -> Unit = {}
) {
    // Each flow is kept as a State object rather than read through a delegate, so the State itself
    // can be handed to the item helpers below. collectAsStateWithLifecycle only collects while the
    // lifecycle is at least STARTED.
    val realmList: State<List<RealmItemKt>> = viewModel.realmList.collectAsStateWithLifecycle()
    val showLabPrompt: State<Boolean> = viewModel.showLabPrompt.collectAsStateWithLifecycle()
    val todayTasks: State<List<TodayTaskItemKt>> = viewModel.todayTasks.collectAsStateWithLifecycle()
    val todayTaskLoading: State<Boolean> = viewModel.todayTaskLoading.collectAsStateWithLifecycle()
    val feedPosts: State<List<CommunityPostItemKt>> = viewModel.feedPosts.collectAsStateWithLifecycle()
    val feedLoading: State<Boolean> = viewModel.feedLoading.collectAsStateWithLifecycle()
    viewModel.feedHasMore.collectAsStateWithLifecycle()

    // Remembered across recompositions, so the scroll position persists while the flows update.
    // The load-more effect below also reads its layout info.
    val listState: LazyListState = rememberLazyListState()

    // Keyed on listState, so the collector survives recomposition. snapshotFlow emits only when
    // the result changes, so LoadMoreFeedPostsCollector sees true/false transitions rather
    // than every scroll frame.
    LaunchedEffect(listState) {
        // Emits true once the last visible item is within two of the end of the list.
        snapshotFlow {
            // layoutInfo counts every row in the LazyColumn: the entry row, the banner, the task
            // card, the heading, the feed rows and the footer spinner. The threshold is therefore
            // measured against the whole list, not only the posts.
            val layout: LazyListLayoutInfo = listState.layoutInfo
            val total: Int = layout.totalItemsCount
            // With no items, the check below would read 0 >= -2 and report true, which would
            // trigger a load before anything is laid out.
            if (total == 0) {
                return@snapshotFlow false
            }
            // If nothing is visible, the index falls back to 0, which only passes the check for
            // lists of at most two items.
            val lastVisible: Int = layout.visibleItemsInfo.lastOrNull()?.index ?: 0
            // For example, with 20 rows and index 18 as the last visible one, 18 >= 18 is true.
            // With index 17 visible it is false, so nothing is emitted until the user scrolls one
            // more row.
            lastVisible >= total - 2
        }.collect(LoadMoreFeedPostsCollector(viewModel))
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ColorPalette.squarePageBackground)
    ) {
        // The 100dp bottom padding lets the last post scroll clear of anything drawn over the
        // bottom edge of the screen.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 100.dp)
        ) {
            item {
                CommunitySquareScreenEntryItem(realmList, onGoToLabEntrance, onGoToRealmDetail)
            }
            // These conditions run inside the list builder, so reading the State values here
            // rebuilds the item set when the banner flag, tasks or loading flag change.
            if (showLabPromptOf(showLabPrompt)) {
                item {
                    LabPromptBanner(onClose = { viewModel.dismissLabPrompt() })
                }
            }
            // The card stays visible while tasks are loading even if the list is still empty, so
            // its spinner can show. It is hidden only when the list is empty and loading has
            // finished.
            if (todayTasksOf(todayTasks).isNotEmpty() || todayTaskLoadingOf(todayTaskLoading)) {
                item {
                    CommunitySquareScreenTodayItem(
                        todayTasks,
                        todayTaskLoading,
                        onGoToOfficialTaskList,
                        onGoToOfficialTaskDetail
                    )
                }
            }

            item {
                FullFeedHeader()
            }

            // An empty feed gets a single placeholder row: a spinner during the first load,
            // otherwise the empty-feed text.
            if (feedPostsOf(feedPosts).isEmpty()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        if (feedLoadingOf(feedLoading)) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                text = stringResource(R.string.square_feed_empty),
                                color = Color.White.copy(alpha = 0.6f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            } else {
                // One snapshot of the list provides both the item count and the row lookups. This
                // keeps the count and the indices consistent within a single build of the list.
                val list: List<CommunityPostItemKt> = feedPostsOf(feedPosts)
                items(
                    count = list.size,
                    contentType = communitySquareContentType(list),
                    itemContent = communitySquareItemContent(
                        list,
                        onGoToFeedDetail,
                        onGoToUserProfile,
                        feedPosts
                    )
                )
                // The footer spinner appears only while more posts are loading below existing
                // ones. The empty-list case is handled by the placeholder above.
                if (feedLoadingOf(feedLoading) && feedPostsOf(feedPosts).isNotEmpty()) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 16.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        }
                    }
                }
            }
        }
    }
}


//region LazyColumn Item 内容（由主页面 item{} 调用）

@Composable
private fun CommunitySquareScreenEntryItem(
    entryState: State<List<RealmItemKt>>,
    onHeaderClick: () -> Unit,
    onEntryClick: (RealmItemKt) -> Unit
) {
    // The value is read inside the item's own composable rather than in the list builder.
    EntrySection(entryState.value, onHeaderClick, onEntryClick)
}

@Composable
private fun CommunitySquareScreenTodayItem(
    todayTaskState: State<List<TodayTaskItemKt>>,
    blinkEntryTodayTask: State<Boolean>,
    onTodayHeaderClick: () -> Unit,
    onTaskClick: (TodayTaskItemKt) -> Unit
) {
    // The second State is passed to TodayTaskSection as its loading flag.
    TodayTaskSection(todayTaskState.value, blinkEntryTodayTask.value, onTodayHeaderClick, onTaskClick)
}

@Composable
private fun LabPromptBanner(onClose: () -> Unit) {
    // Resolved once here, outside the Card and Row lambdas.
    val ctaText = stringResource(R.string.square_lab_banner_cta)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .height(52.dp)
    ) {
        Card(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = ColorPalette.squareLiveTintStrong
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text only the width left after the close mark, so a long
                // call-to-action is ellipsized on one line instead of pushing the "×" off the
                // card.
                Text(
                    text = ctaText,
                    modifier = Modifier.weight(1f),
                    color = ColorPalette.white_alpha60,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
                // clickable is applied before padding, so the 4dp padding is part of the touch
                // area. Closing calls only the onClose callback passed in.
                Text(
                    text = "×",
                    modifier = Modifier
                        .clickable { onClose() }
                        .padding(4.dp),
                    color = Color.White.copy(alpha = 0.7f)
                )
            }
        }
    }
}

//endregion


// Horizontal row led by the assessment lab card, followed by at most ten realm cards.
@Composable
private fun EntrySection(
    realms: List<RealmItemKt>,
    onLabClick: () -> Unit,
    onRealmClick: (RealmItemKt) -> Unit,
) {
    // The lab card passes hotLabel as its heat text, but isHot is true, so RealmCard shows the hot
    // label and ignores the heat template.
    val labTitle = stringResource(R.string.square_realm_assessment_lab)
    val hotLabel = stringResource(R.string.square_label_hot)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
    ) {
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(119.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                // Positional arguments: isLab true adds the gradient, isHot true shows the hot
                // label, and a null icon URL gives the star placeholder.
                RealmCard(labTitle, hotLabel, true, true, null, onLabClick)
            }
            // Only the first ten realms get cards. A realm whose heat is null shows "--" inside
            // the heat template.
            itemsIndexed(realms.take(10)) { _, realm ->
                RealmCard(realm.name, realm.heat ?: "--", false, false, realm.iconUrl) { onRealmClick(realm) }
            }
        }
    }
}


// A narrow realm card: icon (or star placeholder), name, and either the hot label or the heat text.
@Composable
internal fun RealmCard(
    name: String,
    heatText: String,
    isLab: Boolean,
    isHot: Boolean,
    iconUrl: String?,
    onClick: () -> Unit,
) {
    val hotLabel = stringResource(R.string.square_label_hot)
    // Formatted on every call, even when isHot means the heat label is never shown.
    val heatLabel = stringResource(R.string.square_realm_heat_template, heatText)
    // The width is fixed at 98dp. fillMaxHeight takes the LazyRow's 119dp minus its 8dp top and
    // bottom content padding, which leaves 103dp.
    Card(
        modifier = Modifier
            .width(98.dp)
            .fillMaxHeight()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = ColorPalette.squareFloatingSurface),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (isLab) {
                        Modifier.background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    ColorPalette.squareLiveTintStrong,
                                ),
                            ),
                        )
                    } else {
                        Modifier
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 9.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null or blank URL both fall through to the star placeholder, so AsyncImage
                // never receives an empty model.
                if (iconUrl != null && iconUrl.isNotBlank()) {
                    AsyncImage(
                        model = iconUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(ColorPalette.squareChipBackground),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "★",
                            color = ColorPalette.squareGold,
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = name,
                    color = ColorPalette.squareCaptionOnDark,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(modifier = Modifier.height(4.dp))
                // The fixed 16dp slot keeps the name and label rows at the same height whichever
                // label is shown.
                Box(
                    modifier = Modifier.height(16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (isHot) {
                        Text(
                            text = hotLabel,
                            color = ColorPalette.squareAccentCoral,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    } else {
                        Text(
                            text = heatLabel,
                            color = ColorPalette.squareTextMuted5C,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}


/**
 * Renders one feed post: a header with avatar, name and time; the body text; a media area; a
 * separator; and comment and like counts. Media sizes come from the screen width. At 414dp the
 * image is 382dp wide and 220dp high. At 360dp it is 328dp by about 191dp. At 280dp the computed
 * 148.8dp height is raised to the 160dp floor.
 */
@Composable
internal fun FeedCard(post: CommunityPostItemKt, onAvatarClick: () -> Unit) {
    val defaultUser = stringResource(R.string.square_default_user)
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    val imageWidthDp = (screenWidthDp - 32).dp
    val imageHeightDp = (220 * (screenWidthDp / 414f)).dp.coerceAtLeast(160.dp)
    // The like state is keyed on post.id, so a recycled row showing a different post starts
    // unliked. It is plain remember state, so it resets when the item leaves composition.
    var isLiked by remember(post.id) { mutableStateOf(false) }
    // When liked, one is added to the server count (5 becomes 6). The result is clamped so it is
    // never below zero.
    val displayLikeCount = if (isLiked) (post.likeCount + 1).coerceAtLeast(0) else post.likeCount

    Column(Modifier.fillMaxWidth()) {
        // Header: Avatar (circular + ring) + Name + Time + MoreVert
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .border(2.dp, ColorPalette.squareAvatarRingMauve, CircleShape)
                    .clickable(onClick = onAvatarClick),
                contentAlignment = Alignment.Center
            ) {
                val avatarUrl = post.userInfo?.avatarUrl
                // A null or blank avatar URL shows the first character of the nickname instead, or
                // "?" when there is no nickname.
                if (!avatarUrl.isNullOrBlank()) {
                    coil.compose.AsyncImage(
                        model = avatarUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape),
                        contentScale = androidx.compose.ui.layout.ContentScale.Crop
                    )
                } else {
                    Text(
                        post.userInfo?.nickname?.firstOrNull()?.toString() ?: "?",
                        color = Color.White,
                        fontSize = 16.sp
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    post.userInfo?.nickname ?: defaultUser,
                    color = Color.White,
                    fontSize = 14.sp,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(2.dp))
                // postedAt is shown exactly as received, with no formatting here.
                Text(post.postedAt, color = ColorPalette.white_alpha60, fontSize = 12.sp)
            }
            Icon(
                painter = painterResource(R.drawable.ic_more_vert),
                contentDescription = null,
                modifier = Modifier
                    .size(20.dp)
                    .clickable { },
                tint = ColorPalette.squareIconMuted
            )
        }
        Spacer(Modifier.height(10.dp))

        // Content: body
        val displayContent = (post.content ?: post.taskContent).orEmpty().trim()
        // The body uses content, or taskContent when content is null, trimmed. Text that is only
        // whitespace, or missing entirely, omits the block and its spacer.
        if (displayContent.isNotEmpty()) {
            // Topic highlighting is applied before the three-line limit, so a highlighted tag can
            // itself be ellipsized.
            Text(
                text = buildTopicAnnotatedString(displayContent),
                fontSize = 16.sp,
                lineHeight = 22.4.sp,
                maxLines = 3,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(10.dp))
        }

        // Image/Video area: video shows one player; images show grid / single
        val imageKeys = (post.cover ?: "")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // Only mediaType 2 selects the video layout. The cover string is split on commas and empty
        // pieces are dropped, so " a.jpg, ,b.jpg " yields two keys.
        val isVideoPost = post.mediaType == 2
        if (imageKeys.isNotEmpty()) {
            // The video branch applies only with exactly one key. A video post with several keys
            // falls to the image grid.
            if (imageKeys.size == 1) {
                // Single media: video or single image
                if (isVideoPost) {
                    // The single key is passed as the URL that FeedMediaVideo loads as a still
                    // frame under the play icon.
                    FeedMediaVideo(url = imageKeys.first(), feedHeight = imageHeightDp, mediaWidth = imageWidthDp)
                } else {
                    coil.compose.AsyncImage(
                        model = imageKeys.first(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(imageHeightDp)
                            .clip(RoundedCornerShape(16.dp)),
                        contentScale = androidx.compose.ui.layout.ContentScale.Crop
                    )
                }
            } else {
                // This is reached only with two or more keys, so FeedMediaImages' single-URL
                // branch is not taken from here.
                FeedMediaImages(urls = imageKeys, imageHeight = imageHeightDp, contentWidthDp = imageWidthDp)
            }
            Spacer(Modifier.height(16.dp))
        }

        // Separator line
        Box(
            Modifier
                .fillMaxWidth()
                .height(0.3.dp)
                .background(Color.White.copy(alpha = 0.10f))
        )

        // The spacer belongs outside the media block, so posts without media still keep the gap
        // below the separator.
        Spacer(Modifier.height(16.dp))

        // Meta: 评论 ... 点赞
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(Modifier.padding(end = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = painterResource(R.drawable.ic_comment),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = ColorPalette.squareMetaGray
                )
                Spacer(Modifier.width(4.dp))
                // Counts pass through formatCount, so large numbers are shortened.
                Text(formatCount(post.comments), color = ColorPalette.squareMetaGray, fontSize = 14.sp)
            }
            // Tapping toggles the local like state only. displayLikeCount and the icon follow from
            // that toggle.
            Row(Modifier.clickable { isLiked = !isLiked }, verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = painterResource(if (isLiked) R.drawable.ic_like else R.drawable.ic_like_outline),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (isLiked) ColorPalette.squareLikeActive else ColorPalette.squareMetaGray
                )
                Spacer(Modifier.width(4.dp))
                Text(formatCount(displayLikeCount), color = ColorPalette.squareMetaGray, fontSize = 14.sp)
            }
        }
    }
}


/**
 * Matches a "#" followed by one or more characters that are neither "#" nor whitespace. "#a#b"
 * yields "#a" and "#b", while a lone "#" or "# x" does not match.
 */
private val topicRegex = Regex("#([^#\\s]+)")

// Counts of ten thousand and more are shown in units of "w" (ten thousand).
private fun formatCount(n: Int): String = when {
    // Division is by a Double and the result is not rounded. 12345 becomes 1.2345 and then
    // "1.2345w", and 10000 becomes "1.0w". Values below 10000, including negatives, are printed as
    // they are.
    n >= 10_000 -> {
        val wan = n / 10_000.0
        "${wan}w"
    }
    else -> n.toString()
}

/**
 * Splits the text into alternating plain and topic spans. For example, "hi #fun day" becomes "hi "
 * in translucent white, "#fun" in gold, and " day" in translucent white.
 */
private fun buildTopicAnnotatedString(text: String): AnnotatedString {
    return buildAnnotatedString {
        var lastEnd = 0
        topicRegex.findAll(text).forEach { m ->
            if (m.range.first > lastEnd) {
                withStyle(SpanStyle(color = Color.White.copy(alpha = 0.9f))) {
                    append(text.substring(lastEnd, m.range.first))
                }
            }
            withStyle(SpanStyle(color = ColorPalette.squareMentionGold)) {
                append(m.value)
            }
            // range.last is inclusive, so the next plain span starts one character after the
            // match.
            lastEnd = m.range.last + 1
        }
        if (lastEnd < text.length) {
            withStyle(SpanStyle(color = Color.White.copy(alpha = 0.9f))) {
                // Text without any match falls straight through to this branch and is styled
                // entirely as plain text.
                append(text.substring(lastEnd))
            }
        }
    }
}

@Composable
private fun FeedMediaVideo(
    url: String,
    feedHeight: Dp,
    mediaWidth: Dp,
) {
    // Clipping the outer box rounds the image and the scrim together.
    Box(
        modifier = Modifier
            .width(mediaWidth)
            .height(feedHeight)
            .clip(RoundedCornerShape(16.dp)),
    ) {
        // The video URL is loaded as an image here. The play icon is decoration, and no click
        // handling is attached in this composable.
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        Box(
            Modifier
                .fillMaxSize()
                .background(ColorPalette.squareDimScrim),
        )
        Icon(
            painter = painterResource(id = R.drawable.ic_play),
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier
                .size(36.dp)
                .align(Alignment.Center),
        )
    }
}


// Lays out up to three feed images in a row or grid, depending on how many URLs are given;
// any further images are shown as a "+N" label on the last cell.
@Composable
private fun FeedMediaImages(
    urls: List<String>,
    imageHeight: Dp,
    contentWidthDp: Dp
) {
    // The urls list must not be empty, because every branch reads urls[0].
    val gap = 4.dp
    // Each half column is the content width minus one gap, halved. A 382dp width gives (382 - 4) /
    // 2 = 189dp.
    val halfW = (contentWidthDp - gap) / 2f
    when {
        urls.size == 1 -> {
            AsyncImage(
                model = urls[0],
                contentDescription = null,
                modifier = Modifier
                    .width(contentWidthDp)
                    .height(imageHeight)
                    .clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop
            )
        }

        // Two images split the width equally through weights, with the 4dp gap between them.
        urls.size == 2 -> {
            Row(
                modifier = Modifier
                    .width(contentWidthDp)
                    .height(imageHeight),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top
            ) {
                AsyncImage(
                    model = urls[0],
                    contentDescription = null,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop
                )
                AsyncImage(
                    model = urls[1],
                    contentDescription = null,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop
                )
            }
        }

        else -> {
            // The right column stacks two cells with one gap, so a 220dp height gives (220 - 4) /
            // 2 = 108dp per cell.
            val cellH = (imageHeight - gap) / 2f
            Row(
                modifier = Modifier
                    .width(contentWidthDp)
                    .height(imageHeight),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top
            ) {
                AsyncImage(
                    model = urls[0],
                    contentDescription = null,
                    modifier = Modifier
                        .width(halfW)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop
                )
                Column(
                    modifier = Modifier
                        .width(halfW)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(gap),
                    horizontalAlignment = Alignment.Start
                ) {
                    AsyncImage(
                        model = urls.getOrNull(1) ?: urls[0],
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(cellH)
                            .clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.Crop
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(cellH)
                            .clip(RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        AsyncImage(
                            model = urls.getOrNull(2) ?: urls[0],
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                        // Only the first three URLs are drawn. Five URLs label the last cell "+2".
                        if (urls.size > 3) {
                            Text(
                                text = "+${urls.size - 3}",
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(10.dp)
                                    .background(
                                        color = ColorPalette.squareLabelScrim,
                                        shape = RoundedCornerShape(4.dp)
                                    )
                                    .padding(horizontal = 2.dp, vertical = 2.dp),
                                color = Color.White,
                                fontSize = 10.sp
                            )
                        }
                    }
                }
            }
        }
    }
}


@Composable
private fun TodayTaskSection(
    list: List<TodayTaskItemKt>,
    loading: Boolean,
    onTaskListClick: () -> Unit,
    onTaskClick: (TodayTaskItemKt) -> Unit,
) {
    val board = stringResource(R.string.square_today_tasks_title)
    val hotText = stringResource(R.string.square_label_hot)
    val cardGradient = Brush.linearGradient(
        listOf(ColorPalette.squareGradientTop, ColorPalette.squareGradientBottom)
    )
    // The card is fixed at 386dp by 175dp and centred, rather than stretching with the screen.
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
        // Tapping the card outside any task row opens the full task list. Each row's own clickable
        // handles taps on that row.
        Card(
            Modifier
                .width(386.dp)
                .height(175.dp)
                .clickable(onClick = onTaskListClick),
            shape = RoundedCornerShape(12.dp)
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(cardGradient),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        board,
                        color = ColorPalette.squareSecondaryOnDark,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Spacer(Modifier.height(8.dp))
                    // An empty list while loading shows the spinner. A non-empty list shows rows
                    // even while loading. An empty list that is not loading shows only the title,
                    // but the caller hides the whole card in that case.
                    when {
                        loading && list.isEmpty() -> {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(
                                    Modifier.size(24.dp),
                                    color = Color.White.copy(alpha = 0.7f),
                                    strokeWidth = 2.dp
                                )
                            }
                        }

                        list.isNotEmpty() -> {
                            Column(
                                Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // At most four tasks are shown, numbered from 1 by their position
                                // in the list.
                                list.take(4).forEachIndexed { i, t ->
                                    Row(
                                        Modifier.fillMaxWidth().clickable {
                                            onTaskClick(t)
                                        },
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Higher-ranked entries are drawn more opaque.
                                        val alpha = when (i) {
                                            0 -> 0.9f
                                            1 -> 0.7f
                                            2 -> 0.6f
                                            else -> 0.5f
                                        }
                                        Text(
                                            "${i + 1}",
                                            color = Color.White.copy(alpha = alpha),
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            t.description,
                                            color = Color.White.copy(alpha = alpha),
                                            style = MaterialTheme.typography.bodySmall,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.weight(1f)
                                        )
                                        // The hot label goes on the first two rows only, by
                                        // position rather than by any field of the task.
                                        if (i < 2) {
                                            Text(
                                                hotText,
                                                color = ColorPalette.squareAccentCoral,
                                                style = MaterialTheme.typography.labelSmall,
                                                modifier = Modifier.padding(end = 4.dp)
                                            )
                                        }
                                        // A missing heat value shows "--" inside the same template
                                        // RealmCard uses.
                                        val heatValue = t.heat ?: "--"
                                        Text(
                                            stringResource(R.string.square_realm_heat_template, heatValue),
                                            color = Color.White.copy(alpha = 0.6f),
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun FullFeedHeader() {
    // This static section heading sits between the task card and the feed rows.
    Text(
        stringResource(R.string.square_feed_section_title),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 4.dp),
        color = ColorPalette.squareSecondaryOnDark,
        style = MaterialTheme.typography.titleSmall
    )
}
