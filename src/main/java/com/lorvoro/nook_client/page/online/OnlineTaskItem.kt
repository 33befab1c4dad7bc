package com.lorvoro.nook_client.page.online

// ── 线上版数据模型 ────────────────────────────────────────────────────

data class OnlineTaskItem(
    val taskId: String,
    val taskTitle: String? = null,   // 具体任务名
    val taskDesc: String,
    val benefitLabel: String,
    val status: Int,
    val planTitle: String? = null,   // 整个方案名
    val realBenefits: String? = null,
    val estimatedTime: String? = null
)
