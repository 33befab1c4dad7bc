/*
 * Renders one post from PostDetailViewModel: uiState is collected as Compose state, and each
 * emission recomposes a fixed top bar and a body that shows the post, a spinner or an error.
 * PostDetailContent lays out a loaded post as the author, the images, optional text and meta
 * sections, and a like/comment row. A like tap goes back to model.handleLike, while the shown like
 * count comes from model.getDisplayLikeCount. formatPostCount shortens large values for both
 * counts.
 */
package com.lorvoro.nook_client.square

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Post detail: a top bar (back, title, "more" for reporting), then the author, media, text, realm
 * and task info, and a local-only like toggle with the comment count.
 */
@Composable
fun PostDetailScreen(
    model: PostDetailViewModel,
    onBack: () -> Unit,
    onReport: () -> Unit,
) {
    // Each new uiState value triggers a recomposition, which also reads getDisplayLikeCount again
    // below.
    val uiState by model.uiState.collectAsState()
    // Copied to a local so the null check in the when below smart-casts it to non-null.
    val post = uiState.post
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.squarePageBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // A fixed 48dp bar whose three boxes are aligned start, centre and end inside one Box, so
        // the centre box stays centred whatever the side boxes hold.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 12.dp),
        ) {
            // The padding comes after clickable, so the tap area extends 4dp beyond the content on
            // each side.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clickable(onClick = onBack)
                    .padding(4.dp),
            ) {
                ComposableSingletonsPostDetailScreen.`lambda$-1358744224`()
            }
            Box(modifier = Modifier.align(Alignment.Center)) {
                ComposableSingletonsPostDetailScreen.`lambda$-77383168`()
            }
            // Same pattern; a tap hands off to onReport with no post data.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .clickable(onClick = onReport)
                    .padding(4.dp),
            ) {
                ComposableSingletonsPostDetailScreen.`lambda$-1018600301`()
            }
        }

        // weight(1f) gives the body all the height below the bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // The branch order decides what shows: a loaded post is shown even when loading is
            // also true, the spinner appears only while there is no post yet, and the error text
            // appears when loading has ended with no post.
            when {
                post != null -> PostDetailContent(
                    post = post,
                    files = uiState.files,
                    isLiked = uiState.isLiked,
                    likeCount = model.getDisplayLikeCount(),
                    commentCount = uiState.commentCount,
                    onLikeClick = { model.handleLike() },
                )

                uiState.loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )

                else -> Text(
                    text = stringResource(R.string.post_detail_load_error),
                    modifier = Modifier.align(Alignment.Center),
                    color = ColorPalette.squareSecondaryOnDark,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/**
 * Stateless: everything arrives as parameters, and onLikeClick is the only callback.
 */
@Composable
private fun PostDetailContent(
    post: PostDetailKt,
    files: List<PostDetailFileItemKt>,
    isLiked: Boolean,
    likeCount: Int,
    commentCount: Int,
    onLikeClick: () -> Unit,
) {
    // verticalScroll comes before padding, so the padding scrolls with the content instead of
    // staying fixed around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The grey background shows through the circle while the avatar is loading, or when no
            // image is drawn.
            AsyncImage(
                model = post.authorAvatar,
                contentDescription = null,
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(ColorPalette.squareMetaGray),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(10.dp))
            // A blank author name falls back to the default author string.
            Text(
                text = post.authorName.ifBlank { stringResource(R.string.post_detail_author_default) },
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(16.dp))

        // Media keep the order of sortOrder; blank URLs were already dropped by the repository.
        files.forEach { file ->
            AsyncImage(
                model = file.imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.FillWidth,
            )
            Spacer(Modifier.height(8.dp))
        }

        // The spacer sits inside the check, so a missing title leaves no gap.
        if (post.title.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = post.title,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (post.content.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = post.content,
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 15.sp,
                lineHeight = 22.sp,
            )
        }

        // takeIf turns both null and a blank string into null, so the realm line appears only for
        // a non-blank name; for example, "  " hides it.
        post.realmName?.takeIf { it.isNotBlank() }?.let { realm ->
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.post_detail_from_realm, realm),
                color = ColorPalette.squareMetaGray,
                fontSize = 13.sp,
            )
        }
        // The phase title follows the same rule and is drawn in a faint white box with a label
        // above it.
        post.phaseTitle?.takeIf { it.isNotBlank() }?.let { phase ->
            Spacer(Modifier.height(12.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.08f))
                    .padding(12.dp),
            ) {
                Text(
                    text = stringResource(R.string.post_detail_task_label),
                    color = ColorPalette.squareMetaGray,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(text = phase, color = Color.White, fontSize = 14.sp)
            }
        }
        // postedAt is inserted as-is into the time template; no date formatting happens here.
        if (post.postedAt.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.post_detail_post_time, post.postedAt),
                color = ColorPalette.squareMetaGray,
                fontSize = 12.sp,
            )
        }

        Spacer(Modifier.height(16.dp))
        // The like group and the comment group sit side by side from the start edge.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Only the like icon and its count form the tap target; the comment icon and count
            // below are display only.
            Row(
                modifier = Modifier.clickable(onClick = onLikeClick),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both the drawable and the tint follow isLiked, so the icon changes as soon as
                // uiState reports the new value.
                Icon(
                    painter = painterResource(if (isLiked) R.drawable.ic_like else R.drawable.ic_like_outline),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (isLiked) ColorPalette.squareLikeActive else ColorPalette.squareMetaGray,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = stringResource(R.string.square_post_like_template, formatPostCount(likeCount)),
                    color = ColorPalette.squareMetaGray,
                    fontSize = 14.sp,
                )
            }
            Spacer(Modifier.width(20.dp))
            Icon(
                painter = painterResource(R.drawable.ic_comment),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = ColorPalette.squareMetaGray,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = stringResource(R.string.square_post_comment_template, formatPostCount(commentCount)),
                color = ColorPalette.squareMetaGray,
                fontSize = 14.sp,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Counts of ten thousand and more use the "万" unit with one decimal, e.g. 12345 -> "1.2万". */
@Composable
private fun formatPostCount(n: Int): String =
    if (n >= 10_000) {
        // Locale.US keeps '.' as the decimal separator whatever the device locale. "%.1f" rounds,
        // so 99999 becomes 9.9999 and shows as "10.0" before the unit.
        stringResource(R.string.post_detail_count_wan, String.format(java.util.Locale.US, "%.1f", n / 10_000.0))
    } else {
        // Below ten thousand the number is shown whole, e.g. 9999 -> "9999"; negative values land
        // here too.
        n.toString()
    }
