package com.lorvoro.nook_client.chatbot.message

import android.graphics.Paint
import android.text.Spanned
import android.text.style.LineHeightSpan

/**
 * Adds [topPx] of extra space above the first line the span covers; later lines keep their
 * height.
 */
class TopPaddingSpan(private val topPx: Int) : LineHeightSpan {
    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanstartv: Int,
        lineHeight: Int,
        fm: Paint.FontMetricsInt
    ) {
        val spanStart = (text as? Spanned)?.getSpanStart(this) ?: return
        if (start == spanStart) {
            fm.ascent -= topPx
            fm.top -= topPx
        }
    }
}
