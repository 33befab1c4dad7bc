/*
 * Reveals text one character at a time, then calls onDone. A launched effect raises a count of
 * shown characters on a timer. Each recomposition draws that many leading characters in the
 * style's color and the rest in a transparent color.
 */
package com.lorvoro.nook_client.onboarding.newflow.ui.common

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import kotlinx.coroutines.delay

/**
 * Simple per-character reveal.
 * Calls onDone when the text is fully revealed.
 */
@Composable
fun TypewriterText(
    text: String,
    modifier: Modifier = Modifier,
    charDelayMs: Long = 60L,
    style: TextStyle = LocalTextStyle.current,
    enabled: Boolean = true,
    onDone: () -> Unit = {}
) {
    // Keyed on text and enabled, so a new string or a toggle starts the count again from zero.
    var shownCount by remember(text, enabled) { mutableIntStateOf(0) }

    LaunchedEffect(text, enabled) {
        shownCount = 0
        // When disabled, every character stays transparent and onDone is not called.
        if (!enabled) return@LaunchedEffect
        // For "Hi" at 60 ms, the count becomes 1, then 2, and onDone runs after about 120 ms.
        // Empty text skips the loop and calls onDone at once.
        for (index in 1..text.length) {
            shownCount = index
            delay(charDelayMs)
        }
        onDone()
    }

    val animatedText = buildAnnotatedString {
        if (shownCount > 0) {
            withStyle(SpanStyle(color = style.color)) {
                append(text.substring(0, shownCount))
            }
        }
        // The unrevealed tail is still appended, only transparent, so line breaks and size stay
        // the same while characters appear.
        if (shownCount < text.length) {
            withStyle(SpanStyle(color = Color.Transparent)) {
                append(text.substring(shownCount))
            }
        }
    }

    Text(
        text = animatedText,
        modifier = modifier,
        style = style
    )
}
