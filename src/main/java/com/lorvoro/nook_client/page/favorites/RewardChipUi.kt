/*
 * Bundles a chip's text with its text color, background color and font weight, visible only within
 * this file.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

private data class RewardChipUi(
    val text: String,
    val textColor: Color,
    val backgroundColor: Color,
    val fontWeight: FontWeight
)
