package com.lorvoro.nook_client.square

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Matches "#" plus one or more characters that are neither "#" nor whitespace, so "#a#b" yields
 * two topics and a lone "#" yields none.
 */
private val topicRegex = Regex("#([^#\\s]+)")

// Counts of ten thousand and more are shown in units of "w" (ten thousand).
private fun formatCount(n: Int): String = when {
    n >= 10_000 -> {
        // Floating division keeps the fraction unrounded: 12_345 shows as "1.2345w", 10_000 as
        // "1.0w".
        val wan = n / 10_000.0
        "${wan}w"
    }
    else -> n.toString()
}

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
            // Regex ranges are inclusive, so the next plain span starts one past the match's last
            // index.
            lastEnd = m.range.last + 1
        }
        // Appends any plain text after the last topic, or the whole text when there are none.
        if (lastEnd < text.length) {
            withStyle(SpanStyle(color = Color.White.copy(alpha = 0.9f))) {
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
    Box(
        modifier = Modifier
            .width(mediaWidth)
            .height(feedHeight)
            .clip(RoundedCornerShape(16.dp)),
    ) {
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // Box children draw in order, so the scrim dims the thumbnail while the play icon stays on
        // top.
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
