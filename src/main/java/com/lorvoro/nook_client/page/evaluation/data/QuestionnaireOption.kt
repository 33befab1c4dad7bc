/*
 * One answer choice: an identifier, display text and an optional score.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class QuestionnaireOption(
    // 选项标识
    val label: String,
    // 显示用的选项文案
    val text: String,

    val score_value: Double? = null    // 分值字段，null表示无分值
)
