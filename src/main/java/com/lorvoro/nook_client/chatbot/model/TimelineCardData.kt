package com.lorvoro.nook_client.chatbot.model

/**
 * 时间轴卡片数据结构（对应UI样式）
 */
data class TimelineCardData(
    val title: String = "",                              // 计划标题（如"21天平静叹息自救计划"）
    val goal: String = "",                              // 计划目标
    val phaseId: String = "",                            // 计划ID（phase_id）
    val seriesStartDate: String = "",                   // 交付日期
    val days: List<TimelineDayData> = emptyList(),      // 路径天数据（每天标题+任务）
    val isAccept: Boolean = false,                      // 是否已接受使用
    val systemCallCmd: String? = null,
    val systemCallMsg: String? = null,
    val loadingStartTime: Long = System.currentTimeMillis() // 卡片创建时间
)
