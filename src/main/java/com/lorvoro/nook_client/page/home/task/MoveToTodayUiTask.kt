package com.lorvoro.nook_client.page.home.task

/** 오늘로 옮길 할 일 한 건. phase 정보는 선택 */
data class MoveToTodayUiTask(val taskId: Long, val title: String, val estimatedTime: String, val reminderTimeLabel: String?, val phaseId: String? = null, val phaseTitle: String? = null)
