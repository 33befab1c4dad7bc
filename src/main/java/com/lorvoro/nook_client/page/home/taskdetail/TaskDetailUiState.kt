package com.lorvoro.nook_client.page.home.taskdetail

import com.lorvoro.nook_client.page.home.task.TaskRewardTagUi
import com.lorvoro.nook_client.page.online.OnlineTaskItem
import com.lorvoro.nook_client.page.online.data.model.UserTaskPersonalDetail

/** 任务详情 UI 状态 */
data class TaskDetailUiState(
    val detail: UserTaskPersonalDetail? = null,
    val rewardTags: List<TaskRewardTagUi> = emptyList(),
    /** 兜底展示数据 */
    val fallbackTask: OnlineTaskItem? = null,
    val loading: Boolean = false,
    val isFavorited: Boolean = false,
    val showWriteFeelingDialog: Boolean = false,
    val writeFeelingComment: String = "",
    val writeFeelingImages: List<FeelingImageItem> = emptyList(),
    val writeFeelingSubmitting: Boolean = false,
    val showCompletionDialog: Boolean = false,
    val completionDuration: String? = null,
    val completingTask: Boolean = false,
    val showAbandonDialog: Boolean = false,
    val abandoningTask: Boolean = false,
)
