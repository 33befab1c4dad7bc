/*
 * Renders a page heading in the palette's on-dark text color at 18sp medium weight; callers supply
 * only the string and an optional modifier.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.ui.theme.ColorPalette

@Composable
fun NookPageTitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Long titles stay on one line and end in an ellipsis instead of wrapping.
    Text(
        text = text,
        modifier = modifier,
        color = ColorPalette.textOnDark,
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
