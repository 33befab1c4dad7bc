/*
 * Overrides Markwon's theme and span factories so headings, dividers and bullet lists use fixed
 * sizes and the given colours. Heading and divider pixel sizes arrive precomputed, and the other
 * sizes are converted here from density.
 */
package com.lorvoro.nook_client.chatbot.message

import android.graphics.Typeface
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.MarkwonSpansFactory
import io.noties.markwon.core.MarkwonTheme
import org.commonmark.node.Heading
import org.commonmark.node.ThematicBreak

class MarkwonStylePlugin(
    private val hrColor: Int,
    private val textColor: Int,
    private val density: Float,
    private val headingFontSizePx: Int,
    private val headingExtraTopPx: Int,
    private val hrExtraMarginPx: Int,
) : AbstractMarkwonPlugin() {

    override fun configureTheme(builder: MarkwonTheme.Builder) {
        builder
            .headingBreakHeight(0)
            .blockMargin(16.dp(density))
            .thematicBreakColor(hrColor)
            .thematicBreakHeight(1.dp(density))
            .bulletWidth(4.dp(density))
            .listItemColor(textColor)
    }

    /**
     * setFactory replaces the default heading spans, so every heading level gets the same size
     * instead of scaling by level.
     */
    override fun configureSpansFactory(builder: MarkwonSpansFactory.Builder) {
        // 标题：固定字号、加粗、正文色，并加顶部间距
        builder.setFactory(Heading::class.java) { _, _ ->
            arrayOf(
                AbsoluteSizeSpan(headingFontSizePx),
                StyleSpan(Typeface.BOLD),
                ForegroundColorSpan(textColor),
                TopPaddingSpan(headingExtraTopPx)
            )
        }
        // appendFactory adds to the existing divider spans instead of replacing them, so the drawn
        // rule is kept.
        builder.appendFactory(ThematicBreak::class.java) { _, _ ->
            TopPaddingSpan(hrExtraMarginPx)
        }
    }

    /**
     * Runs after each setText, so the 0.05 spacing holds for every rendered message.
     */
    override fun afterSetText(textView: TextView) {
        textView.letterSpacing = 0.05f
    }

    private fun Int.dp(density: Float): Int = (this * density + 0.5f).toInt()
}
