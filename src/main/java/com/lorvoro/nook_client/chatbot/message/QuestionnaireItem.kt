/*
 * One question with its choices and a flag allowing several selections.
 */
package com.lorvoro.nook_client.chatbot.message

data class QuestionnaireItem(
    val title: String = "请选择你的状态",
    val isMultiSelect: Boolean = false,
    val options: List<String>
)
