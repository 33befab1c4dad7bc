/*
 * Fixed colour, spacing and size values for the questionnaire result page, in dp except title font
 * sizes in sp. The background is a val because a Color cannot be const. Titles longer than 8
 * characters use 24 sp and shorter ones 30 sp: a 9-character title gets 24, an 8-character one
 * gets 30.
 */
package com.lorvoro.nook_client.page.evaluation

import androidx.compose.ui.graphics.Color
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 结果页布局常量。
 * 单位：dp（字号为 sp）。
 */
internal object QuestionnaireResultLayout {
    /** 结果页背景色 */
    val RESULT_PAGE_BACKGROUND: Color = ColorPalette.background

    /** 结果页标题长度超过此值时启用更小字号。 */
    const val RESULT_TITLE_LENGTH_THRESHOLD = 8

    /** 长标题字号。 */
    const val RESULT_TITLE_FONT_SIZE_LONG_SP = 24

    /** 短标题字号。 */
    const val RESULT_TITLE_FONT_SIZE_SHORT_SP = 30

    /** 滚动区底部内边距 */
    const val SCROLL_BOTTOM_PADDING_DP: Int = 24

    /** 免责说明内边距 */
    const val DISCLAIMER_HORIZONTAL_DP: Int = 24
    const val DISCLAIMER_VERTICAL_DP: Int = 8
    /** 免责说明与下方内容间距 */
    const val DISCLAIMER_TO_SCROLL_DP: Int = 8

    /** 主卡片顶部偏移 */
    const val CARD_TOP_DP: Int = 20

    /** 主卡片内边距与圆角 */
    const val CARD_PADDING_START_DP: Int = 16
    /**
     * Top padding of 24 is larger than the 16 used at start and bottom.
     */
    const val CARD_PADDING_TOP_DP: Int = 24
    const val CARD_PADDING_BOTTOM_DP: Int = 16
    const val CARD_CORNER_DP: Int = 16

    /** 主卡片高度 */
    const val CARD_HEIGHT_DP: Int = 151

    /** 卡片左右边距 */
    const val CARD_HORIZONTAL_DP: Int = 16

    /** 主卡片与分析区间距 */
    const val GAP_CARD_TO_SECTION_DP: Int = 20

    /** 内容区水平内边距 */
    const val SECTION_HORIZONTAL_DP: Int = 22

    /** 小图标尺寸 */
    const val ICON_SMALL_SIZE_DP: Int = 24

    /**
     * These gaps apply in order from icon to intro to title, then from section to analysis title
     * to body.
     */
    const val GAP_ICON_TO_INTRO_DP: Int = 10
    const val GAP_INTRO_TO_TITLE_DP: Int = 6
    const val GAP_ANALYSIS_TITLE_TO_BODY_DP: Int = 6
    const val GAP_SECTION_TO_ANALYSIS_TITLE_DP: Int = 16

    /** 右侧主图 */
    const val IMAGE_LARGE_WIDTH_DP: Int = 134
    /**
     * Matches CARD_HEIGHT_DP, so the image is as tall as the main card.
     */
    const val IMAGE_LARGE_HEIGHT_DP: Int = 151
    const val IMAGE_LARGE_SCREEN_END_DP: Int = 5

    /** 底部水印尺寸与偏移 */
    const val WATERMARK_IMAGE_WIDTH_DP: Int = 160
    /**
     * Same 160 by 250 and 9 dp offsets as the question page's bottom background.
     */
    const val WATERMARK_IMAGE_HEIGHT_DP: Int = 250
    const val WATERMARK_END_DP: Int = 9
    const val WATERMARK_BOTTOM_DP: Int = 9
}
