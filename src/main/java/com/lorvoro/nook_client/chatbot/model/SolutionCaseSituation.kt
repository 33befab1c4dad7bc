package com.lorvoro.nook_client.chatbot.model

/** 案例 situation 字段 */
data class SolutionCaseSituation(
    val decisionTime: String = "",
    val stage: String = "",
    val options: List<String> = emptyList(),
    val externalPressure: String = ""
)
