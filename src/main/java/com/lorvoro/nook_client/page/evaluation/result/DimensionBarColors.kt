/*
 * Groups the dimension bar colors, each a getter that reads ColorPalette on every access instead
 * of storing a value.
 */
package com.lorvoro.nook_client.page.evaluation.result

import androidx.compose.ui.graphics.Color
import com.lorvoro.nook_client.ui.theme.ColorPalette

/** 测评结果维度进度条的配色，取自 [ColorPalette]。 */
internal object DimensionBarColors {
    /**
     * Because this is a custom getter, callers always get the palette's current color.
     */
    val label: Color
        get() = ColorPalette.evalSmtiDimensionLabel

    val value: Color
        get() = ColorPalette.evalSmtiDimensionValue

    val barBackground: Color
        get() = ColorPalette.evalSmtiDimensionBarBackground

    val barFill: Color
        get() = ColorPalette.evalSmtiDimensionBarFill
}
