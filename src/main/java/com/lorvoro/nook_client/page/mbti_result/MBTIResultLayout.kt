/*
 * A single constant holder that the page's composables read in place of literals. Most colors are
 * ARGB hex literals, while primaryText and accent come from the app theme's ColorPalette.
 */
package com.lorvoro.nook_client.page.mbti_result

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Colors and dimensions used by the MBTI result page.
 */
object MBTIResultLayout {
    val pageBackground = Color(0xFFF3F4F6)
    val cardBackground = Color.White
    val cardBorder = Color(0xFFDEE4E1)
    /**
     * The same blue as resultNameColor, but at alpha 0x4D (about 30% opacity), so the subtitle
     * sits behind the result name.
     */
    val subtitleColor = Color(0x4D005CA8)
    val titlePrefixColor = Color(0xFF1E2E51)
    val resultNameColor = Color(0xFF005CA8)
    val quoteColor = Color(0xFF4C5B81)
    val hashtagColor = Color(0xFF6372FF)
    val primaryText = ColorPalette.textPrimary
    val secondaryText = Color(0xFF666666)
    val mutedText = Color(0xFF999999)
    val dimensionTrack = Color(0xFFEEEEEE)
    /**
     * Black at alpha 0x33 (about 20% opacity), so the disclaimer reads faint.
     */
    val disclaimerColor = Color(0x33000000)
    val accent = ColorPalette.onlineAccent
    val sectionTitleColor = Color(0xFF005CA8)
    val sectionBackground = Color(0xFFEEF0FF)
    val cardCornerRadius = 18.dp
    val cardHorizontalPadding = 16.dp
    val sectionHorizontalPadding = 32.dp
    val sectionVerticalSpacing = 20.dp
    val disclaimerHorizontalPadding = 24.dp

    val bottomButtonHeight = 52.dp
    val bottomButtonHorizontalPadding = 16.dp
    val bottomButtonBottomInset = 16.dp
}
