/*
 * Renders one logcat line as small monospace text, colored by the line's own content, as the body
 * of a lazy list item.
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

/** LazyColumn 中单条 logcat 行：等宽字体，颜色按日志级别 */
class LogcatLineItem(
    private val items: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val line = items[index]
        Text(
            text = line,
            modifier = Modifier.padding(vertical = 1.dp),
            color = colorForLogcatLine(line),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
