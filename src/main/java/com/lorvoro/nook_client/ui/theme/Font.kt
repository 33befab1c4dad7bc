/*
 * Font families for Compose text. Each custom family wraps exactly one bundled font resource at
 * one declared weight. The first value is only an alias of the platform sans-serif family and
 * loads no resource.
 */
package com.lorvoro.nook_client.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.lorvoro.nook_client.R

val pingFangScFontFamily = FontFamily.SansSerif

/**
 * This single face is declared as FontWeight.Black, so text should ask for that weight to match it
 * exactly.
 */
val AlibabaPuHuiTi = FontFamily(
    Font(
        R.font.alibaba_puhuiti_2_105_heavy,
        weight = FontWeight.Black
    )
)

val alimamaShuHeiTi = FontFamily(
    Font(
        R.font.alimama_shu_hei_ti,
        weight = FontWeight.Normal
    )
)

val Agbalumo = FontFamily(
    Font(
        R.font.agbalumo_regular,
        weight = FontWeight.Normal
    )
)

val GoboldUplow = FontFamily(
    Font(
        R.font.gobold_uplow,
        weight = FontWeight.Normal
    )
)


val zLabsBitmap12pxCN = FontFamily(
    Font(
        R.font.zlabs_bitmap_12px_cn,
        weight = FontWeight.Normal
    )
)
