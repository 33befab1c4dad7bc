package com.lorvoro.nook_client.page.home.task

import java.time.LocalDate

/** 하루 단위 그룹. effectiveDate 날짜 + 해당 날의 할 일 목록 */
data class MoveToTodayUiGroup(val effectiveDate: LocalDate, val tasks: List<MoveToTodayUiTask>)
