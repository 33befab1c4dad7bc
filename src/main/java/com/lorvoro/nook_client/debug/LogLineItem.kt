/*
 * Renders one log line, picked from lines by index, as small monospace text whose colour comes
 * from colorForLine; i must be a valid index into lines.
 */
package com.lorvoro.nook_client.debug

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 继承当前 LazyItemScope，可在 LazyColumn items lambda 中直接调用 */
@Composable
fun LazyItemScope.LogLineItem(i: Int, lines: List<String>) {
    val rawLine = lines[i]
    Text(
        text = rawLine,
        modifier = Modifier.padding(vertical = 1.dp),
        color = colorForLine(rawLine),
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace
    )
}
