package com.lorvoro.nook_client.page.evaluation.data

import com.google.gson.JsonElement

// 结果数据
data class QuestionnaireResult(
    val threshold_min: Double? = null,
    val threshold_max: Double? = null,
    // 类型/选项 ID，用于结果类型判断
    val type_id: Int? = null,
    val match_value: String? = null,
    val match_attribute: String? = null,
    val name: String? = null,
    // 页面展示使用的标题字段
    val result_name: String? = null,
    // 结果解析内容
    val analysis: String,
    val color: String? = null,// 展示颜色字段
    val resultType: String? = null,// 结果类型
    // 保存原始结果
    val rawResult: JsonElement? = null
)
