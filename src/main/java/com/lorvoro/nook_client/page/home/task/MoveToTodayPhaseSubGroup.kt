package com.lorvoro.nook_client.page.home.task

/** phase별 하위 그룹. 할 일을 phase 제목 아래에 묶는다 */
internal data class MoveToTodayPhaseSubGroup(val phaseTitle: String?, val tasks: List<MoveToTodayUiTask>)
