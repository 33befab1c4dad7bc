/*
 * Paints a full-size box in the palette's background colour, used behind dialog previews.
 */
package com.lorvoro.nook_client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorvoro.nook_client.ui.theme.ColorPalette

/** 预览用背景：铺满的页面底色，让弹窗预览像叠在页面上。 */
@Composable
fun NookPreviewOnboardingBackground() {
    Box(modifier = Modifier.fillMaxSize().background(ColorPalette.background))
}
