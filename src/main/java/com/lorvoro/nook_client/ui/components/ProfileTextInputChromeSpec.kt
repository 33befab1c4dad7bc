/*
 * Singleton of style constants; titleColor is a getter that reads ColorPalette on every access,
 * while the other values are fixed when the object initialises.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 档案文本输入弹层的头栏样式。
 */
data object ProfileTextInputChromeSpec {
    val titleColor: Color
        get() = ColorPalette.profileTextPrimary
    val titleFontSize: TextUnit = 17.sp
    val titleFontWeight: FontWeight = FontWeight.Normal
    val closeUseCircleBackground: Boolean = true
}
