package com.lorvoro.nook_client.chatbot.model

/** 案例 profile 字段 */
data class SolutionCaseProfile(
    val gender: String = "",
    val currentAge: Int = 0,
    val school: String = "",
    val educational: String = "",
    val params: List<String> = emptyList(),
    val familyBackground: String = ""
)
