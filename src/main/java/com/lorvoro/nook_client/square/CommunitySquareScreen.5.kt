package com.lorvoro.nook_client.square

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

@Composable
private fun FeedCard(post: CommunityPostItemKt, onAvatarClick: () -> Unit) {
    val defaultUser = stringResource(R.string.square_default_user)
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Media width is the screen width less 32dp, so a 360dp screen gives 328dp.
    val imageWidthDp = (screenWidthDp - 32).dp
    // Height scales 220dp by screen width against a 414dp base, then is floored at 160dp. For
    // example, a 360dp screen gives about 191dp, and any screen narrower than about 301dp gets
    // 160dp.
    val imageHeightDp = (220 * (screenWidthDp / 414f)).dp.coerceAtLeast(160.dp)
    // Keyed on post.id so a liked state never carries over when this card shows a different post.
    // It lives only in composition and is not saved anywhere.
    var isLiked by remember(post.id) { mutableStateOf(false) }
    // While liked, the count shows one more than the post's count, and the result is never shown
    // below zero.
    val displayLikeCount = if (isLiked) (post.likeCount + 1).coerceAtLeast(0) else post.likeCount

    Column(Modifier.fillMaxWidth()) {
        // Header: Avatar (circular + ring) + Name + Time + MoreVert
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // clip comes before border and clickable, so the ring and the press feedback stay
            // inside the circle.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .border(2.dp, ColorPalette.squareAvatarRingMauve, CircleShape)
                    .clickable(onClick = onAvatarClick),
                contentAlignment = Alignment.Center
            ) {
                val avatarUrl = post.userInfo?.avatarUrl
                // With no usable URL, the avatar shows the nickname's first character, or "?" when
                // the nickname is null or empty.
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
            // Weight takes the remaining width, so a long name ellipsizes instead of pushing the
            // menu icon out of the row.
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
        // taskContent is used only when content is null, not when it is empty. Whitespace-only
        // text skips the body and its spacer.
        if (displayContent.isNotEmpty()) {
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
        // Video handling applies only when there is exactly one key. Several keys always go to the
        // image grid, whatever mediaType is.
        val isVideoPost = post.mediaType == 2
        // A null or empty cover, or one holding only commas and spaces, yields no keys. The whole
        // media block and its spacer are then skipped.
        if (imageKeys.isNotEmpty()) {
            if (imageKeys.size == 1) {
                // Single media: video or single image
                if (isVideoPost) {
                    FeedMediaVideo(url = imageKeys.first(), height = imageHeightDp, width = imageWidthDp)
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
                FeedMediaImages(imageKeys = imageKeys, height = imageHeightDp, width = imageWidthDp)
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
                Text(formatCount(post.comments), color = ColorPalette.squareMetaGray, fontSize = 14.sp)
            }
            // Tapping only flips the local flag. The count and icon follow from it.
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
