package com.lorvoro.nook_client.page.home.taskdetail

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lorvoro.nook_client.page.home.task.TaskRewardTagUi
import com.lorvoro.nook_client.page.online.data.model.TaskRewardItem
import java.lang.reflect.Type
import java.util.Locale

/** 图片大小上限（2MB） */
private const val MAX_IMAGE_SIZE = 2 * 1024 * 1024
private const val TAG = "TaskDetailViewModel"

private val taskRewardGson = Gson()
/**
 * The anonymous subclass keeps the List element type that erasure would drop.
 */
private val taskRewardListType: Type = object : TypeToken<List<TaskRewardItem>>() {}.type

private fun growDimensionLabelOrNull(rawType: String): String? {
    // Locale.ROOT keeps lowercasing independent of the device language.
    val normalized = rawType.trim().lowercase(Locale.ROOT)
    return when (normalized) {
        "grow_diet" -> "饮食"
        "grow_sport" -> "运动"
        "grow_emotion" -> "感情"
        "grow_art" -> "艺术"
        "grow_wealth" -> "财富"
        "grow_social" -> "社交"
        else -> null
    }
}

/**
 * 解析 taskReward JSON。
 *
 * - 能量标签为各项 amount 之和，展示为「能量+total」。
 * - 成长维度（grow_*）中 amount 大于 0 的项各自生成标签。
 * - 解析失败或总和不大于 0 时返回空列表。
 */
fun parseTaskRewardTags(taskReward: String?): List<TaskRewardTagUi> {
    if (taskReward.isNullOrBlank()) return emptyList()
    // Malformed JSON or a wrong shape becomes an empty list instead of throwing.
    return runCatching {
        // A JSON null literal yields null here.
        val list: List<TaskRewardItem> = taskRewardGson.fromJson(taskReward, taskRewardListType)
            ?: return emptyList()
        // Total sums every item, including non-grow types and negatives. For example, grow_diet 3
        // plus another type at -1 gives 能量+2 and 饮食+3.
        val total = list.sumOf { it.amount }
        if (total <= 0) return emptyList()
        val energyTag =
            TaskRewardTagUi(type = "energy", amount = total, label = "能量+$total")
        val grows = list.mapNotNull { item ->
            val label = growDimensionLabelOrNull(item.type) ?: return@mapNotNull null
            if (item.amount <= 0) return@mapNotNull null
            TaskRewardTagUi(
                type = item.type.trim().lowercase(Locale.ROOT),
                amount = item.amount,
                label = "$label+${item.amount}",
            )
        }
        listOf(energyTag) + grows
    }.getOrElse { emptyList() }
}
