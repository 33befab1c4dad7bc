/*
 * Carries one questionnaire card and decides from its raw content whether any content is present.
 */
package com.lorvoro.nook_client.page.evaluation

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive

/**
 * 问卷卡片数据（内容见服务端 `content` 字段）。
 */
data class EvaluationItem(
    val id: Long,
    val title: String,
    val description: String,
    val coverPath: String? = null,
    val completedSurveyCount: Int,
    /** 问卷类型 */
    val questionnaireType: String = "",
    val content: JsonElement? = null,
    /** 最新一次提交 id */
    val latestSubmissionId: Long? = null,
    /** 本地是否存在测评草稿 */
    val hasLocalDraft: Boolean = false
) {
    /**
     * JSON null and blank JSON strings count as empty, while numbers, booleans, objects and arrays
     * count as content, so "  " gives false and 0 gives true.
     */
    val hasContent: Boolean
        get() = when (val c = content) {
            null -> false
            is JsonNull -> false
            is JsonPrimitive -> if (c.isString) c.asString.isNotBlank() else true
            else -> true
        }
}
