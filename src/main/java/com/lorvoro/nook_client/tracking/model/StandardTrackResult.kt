/*
 * Result codes in four groups: four for task execution, three for decision, two for onboarding and
 * two for review. No code here links a result to the action that produced it.
 */
package com.lorvoro.nook_client.tracking.model

enum class StandardTrackResult(val code: String, val desc: String) {
    DoneToday("task_done_today", "状态：当日完成"),
    DonePrevious("task_done_previous", "状态：日历回溯完成"),
    ViewHelp("task_view_help", "状态：展示详情页"),
    Abandoned("task_abandoned", "任务状态：已终止"),

    DecisionFavorited("decision_favorited", "进入收藏夹"),
    DecisionAdopted("decision_adopted", "收藏或回执"),
    DecisionNoFeedback("decision_no_feedback", "动作终止"),

    OnboardingInput("onboarding_input", "录入个人信息"),
    OnboardingAha("onboarding_aha", "开启首个目标流"),

    ReviewRead("review_read", "阅读完毕"),
    ReviewSixDimension("review_six_dimension", "进入解析页")
}
