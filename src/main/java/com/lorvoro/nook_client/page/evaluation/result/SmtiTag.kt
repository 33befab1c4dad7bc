package com.lorvoro.nook_client.page.evaluation.result

import androidx.compose.ui.graphics.Color

/** 标签：文字、文字色与底色。 */
data class SmtiTag(
    val text: String,
    val textColor: Color,
    val backgroundColor: Color,
)
