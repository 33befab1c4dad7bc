/*
 * Pairs each log level with a one-letter code and a display colour, plus an ALL entry shown in
 * white.
 */
package com.lorvoro.nook_client.debug

import androidx.compose.ui.graphics.Color

/** 日志级别 */
enum class LogLevel(val code: String, val color: Color) {
    ALL("ALL", Color.White),
    V("V", Color(0xFFB0B0B0)),  // 灰：Verbose
    D("D", Color(0xFF7DD3FC)),  // 青：Debug
    I("I", Color(0xFF86EFAC)),  // 绿：Info
    W("W", Color(0xFFFACC15)),  // 黄：Warn
    E("E", Color(0xFFF87171)),  // 红：Error
}
