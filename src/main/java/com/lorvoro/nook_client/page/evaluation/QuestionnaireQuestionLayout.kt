/*
 * Fixed sizes for the single-question questionnaire screen, in dp except the question font size in
 * sp. All are plain Int constants, so each use site must attach the unit itself. No constant is
 * derived from another, so changing one moves only the spacing it names.
 */
package com.lorvoro.nook_client.page.evaluation

/**
 * 问卷单题页布局常量。
 * 单位：dp（字号为 sp）。
 */
internal object QuestionnaireQuestionLayout {
    /** 顶栏高度 */
    const val TOP_BAR_HEIGHT_DP: Int = 56

    /** 顶栏左右内边距 */
    const val TOP_BAR_SIDE_DP: Int = 16

    /** 标题与竖线间距 */
    const val GAP_LINE_TO_TITLE_DP: Int = 8

    /** 装饰竖线尺寸与圆角 */
    const val DECORATION_LINE_WIDTH_DP: Int = 3

    const val DECORATION_LINE_HEIGHT_DP: Int = 18
    const val DECORATION_LINE_CORNER_DP: Int = 2

    /** 滚动区底部内边距 */
    const val SCROLL_CONTENT_BOTTOM_PADDING_DP: Int = 24

    /** 选项标签与正文间距 */
    const val OPTION_LABEL_TO_BODY_DP: Int = 6

    /**
     * Font size in sp, unlike the dp spacings around it.
     */
    const val QUESTION_TEXT_FONT_SIZE_SP: Int = 16

    /** 题干与下方选项间距 */
    const val GAP_QUESTION_TO_OPTIONS_DP: Int = 32

    /** 页面左右边距 */
    const val SCREEN_HORIZONTAL_DP: Int = 16

    /** 头部与内容区间距 */
    const val GAP_HEADER_TO_CONTENT_DP: Int = 12

    /** 内容区顶部与题干间距 */
    const val CONTENT_TOP_TO_QUESTION_DP: Int = 20

    /** 底部装饰背景尺寸 */
    const val BOTTOM_BG_WIDTH_DP: Int = 160
    /**
     * Same 160 by 250 as the result page's watermark constants, so change both if the artwork must
     * match.
     */
    const val BOTTOM_BG_HEIGHT_DP: Int = 250

    /** 底部装饰背景距底部 / 右侧的偏移 */
    const val BOTTOM_BG_BOTTOM_DP: Int = 9
    const val BOTTOM_BG_END_DP: Int = 9

    /** 底部进度区内边距 */
    const val FOOTER_HORIZONTAL_DP: Int = 24
    const val FOOTER_VERTICAL_DP: Int = 8

    /** 选项区左右外边距 */
    const val OPTION_MARGIN_HORIZONTAL_DP: Int = 0

    /** 选项卡片下外边距 */
    const val OPTION_MARGIN_BOTTOM_DP: Int = 16

    /** 选项内边距 */
    const val OPTION_PADDING_VERTICAL_DP: Int = 14
    const val OPTION_PADDING_HORIZONTAL_DP: Int = 22

    const val OPTION_CORNER_DP: Int = 12
    /**
     * A 2 dp border sits inside the 12 dp corner radius.
     */
    const val OPTION_BORDER_WIDTH_DP: Int = 2

    /**
     * Arrow size, kept apart from its offsets below.
     */
    const val BOTTOM_ARROW_SIZE_DP: Int = 40

    /** 底部箭头与底部进度区间距 */
    const val BOTTOM_ARROW_TO_FOOTER_DP = 29

    /** 底部箭头水平偏移 */
    const val BOTTOM_ARROW_HORIZONTAL_DP = 47
}
