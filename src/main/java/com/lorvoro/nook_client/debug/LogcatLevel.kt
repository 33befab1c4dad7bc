/*
 * Maps logcat priority letters to display colours, plus an ALL entry shown in white.
 */
package com.lorvoro.nook_client.debug

import androidx.compose.ui.graphics.Color

internal enum class LogcatLevel(val code: String, val color: Color) {
    ALL("ALL", Color.White),
    V("V", Color(0xFFB0B0B0)),
    D("D", Color(0xFF7DD3FC)),
    I("I", Color(0xFF86EFAC)),
    W("W", Color(0xFFFACC15)),
    E("E", Color(0xFFF87171))
}
