/*
 * Uses the full incoming bounds. The card is measured at its design width with unbounded height.
 * It is then drawn through a scale layer so that it fits both the padded width and the height left
 * over after the hint and an 18dp gap.
 */
package com.lorvoro.nook_client.page.mbti_result

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Scales the share card to fit the screen and centers it vertically together with the hint below it.
internal object ShareCardMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Child order is fixed: fewer than two children throws, and any extra child is neither
        // measured nor placed.
        val cardMeasurable = measurables[0]
        val hintMeasurable = measurables[1]

        val designWidthPx = CARD_DESIGN_WIDTH.roundToPx()
        val spacingPx = 18.dp.roundToPx()
        val designHorizontalPaddingPx = 84.dp.roundToPx()
        val availableWidthPx = constraints.maxWidth - designHorizontalPaddingPx

        val cardPlaceable = cardMeasurable.measure(
            constraints.copy(
                minWidth = 0,
                maxWidth = designWidthPx,
                minHeight = 0,
                maxHeight = Constraints.Infinity
            )
        )
        val hintPlaceable = hintMeasurable.measure(
            constraints.copy(
                minWidth = 0,
                minHeight = 0
            )
        )

        // Example: design 900px and available 720px give 0.8; a 1500px card with 1350px free gives
        // 0.9; the smaller one, 0.8, wins, so the card is drawn 1200px tall.
        val widthScale = availableWidthPx.toFloat() / designWidthPx.toFloat()
        val availableHeightPx = constraints.maxHeight - hintPlaceable.height - spacingPx
        val heightScale = if (cardPlaceable.height > 0) {
            availableHeightPx.toFloat() / cardPlaceable.height.toFloat()
        } else {
            // A zero-height card leaves width as the only limit.
            Float.MAX_VALUE
        }
        val contentScale = minOf(widthScale, heightScale)
        val scaledCardHeight = (cardPlaceable.height * contentScale).roundToInt()
        val totalHeight = scaledCardHeight + spacingPx + hintPlaceable.height
        val contentTop = (constraints.maxHeight - totalHeight) / 2

        return layout(constraints.maxWidth, constraints.maxHeight) {
            val cardX = (constraints.maxWidth - cardPlaceable.width) / 2
            // The layer scales about the card's center, so the card is placed higher by half the
            // shrink: (1500 - 1200) / 2 = 150px above contentTop, which puts its visible top at
            // contentTop.
            val cardScaledTop = contentTop - ((cardPlaceable.height - scaledCardHeight) / 2)
            cardPlaceable.placeWithLayer(cardX, cardScaledTop) { 
                scaleX = contentScale
                scaleY = contentScale
            }

            val hintX = (constraints.maxWidth - hintPlaceable.width) / 2
            val hintY = contentTop + scaledCardHeight + spacingPx
            hintPlaceable.place(hintX, hintY)
        }
    }
}
