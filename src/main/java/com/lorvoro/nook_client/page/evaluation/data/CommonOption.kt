package com.lorvoro.nook_client.page.evaluation.data

// ---------- Option（统一格式） ----------
data class CommonOption(
    val label: String? = null,
    val value: String,
    val text: String
)
