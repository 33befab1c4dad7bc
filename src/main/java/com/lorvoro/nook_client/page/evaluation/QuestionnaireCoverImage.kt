/*
 * Draws a questionnaire cover from one path string in one of three ways. An http or https URL is
 * loaded asynchronously with Coil, and any other non-blank value is looked up as a drawable by
 * name. When neither gives an image, a tinted chart icon is drawn centred in a box. The path is
 * trimmed first, so surrounding spaces don't break the URL check or the lookup.
 */
package com.lorvoro.nook_client.page.evaluation

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 问卷封面：支持 drawable 资源名或 http(s) 图片 URL，都不可用时显示默认图标。
 */
@Composable
fun QuestionnaireCoverImage(
    coverPath: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // Null and blank paths both become "", which skips the lookup and falls through to the icon
    // branch.
    val trimmed = coverPath?.trim().orEmpty()
    val isUrl = trimmed.startsWith("http://", ignoreCase = true) ||
        trimmed.startsWith("https://", ignoreCase = true)
    // The lookup is remembered per trimmed value, so it only runs again when the path changes. A
    // null result sends the path to the icon branch.
    val resId = remember(trimmed) {
        if (trimmed.isEmpty() || isUrl) null else resolveQuestionnaireCoverResId(trimmed)
    }

    when {
        isUrl -> {
            // The chart drawable serves both as the placeholder while loading and as the error
            // image. A URL that fails to load still shows the icon, but untinted, unlike the
            // fallback branch.
            AsyncImage(
                model = trimmed,
                contentDescription = null,
                modifier = modifier,
                placeholder = painterResource(R.drawable.ic_chart),
                error = painterResource(R.drawable.ic_chart),
                contentScale = contentScale,
            )
        }
        resId != null -> {
            Image(
                painter = painterResource(resId),
                contentDescription = null,
                modifier = modifier,
                contentScale = contentScale,
            )
        }
        else -> {
            // The Box takes the caller's modifier, so the icon fills the cover's area and sits
            // centred in it.
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                Icon(
                    painter = painterResource(R.drawable.ic_chart),
                    contentDescription = null,
                    tint = ColorPalette.profileAvatarInnerRing,
                )
            }
        }
    }
}
