package com.lorvoro.nook_client.onboarding.newflow.ui.guide

/**
 * Private to this file; nothing outside it can construct or read it.
 */
private data class GuidePageData(
    val title: String,
    val subtitle: String,
    val illustrationRes: Int,
    val illustrationMaxWidthRatio: Float,
    val illustrationMaxHeightRatio: Float,
    val decorationRes: Int,
)
