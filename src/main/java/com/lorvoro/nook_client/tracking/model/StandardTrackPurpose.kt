/*
 * A fixed catalogue of tracking purposes, each with a snake_case code and a description.
 * TrackPurpose.Standard wraps one entry and forwards both values, while free-text purposes use
 * TrackPurpose.Custom instead.
 */
package com.lorvoro.nook_client.tracking.model

/**
 * Every entry has a different code, so the code alone identifies the purpose.
 */
enum class StandardTrackPurpose(val code: String, val desc: String) {
    RecordSelfDiscipline("record_self_discipline", "记录正常自律下的高效行为"),
    IdentifyHighResilienceTask("identify_high_resilience_task", "识别高韧性任务"),
    JudgeTaskInterestOrAgentNeed("judge_task_interest_or_agent_need", "判定用户是对任务本身感兴趣，还是在寻求 Agent 的方法论支持"),
    FilterInvalidGoal("filter_invalid_goal", "过滤无效目标，训练 Agent 识别伪需求"),
    MarkHighQualityOutput("mark_high_quality_output", "标记高质量输出，作为 Agent 后续进化的优质样本"),
    TrainValueAlignment("train_value_alignment", "训练 Agent 的价值观对齐"),
    IdentifyDisturbance("identify_disturbance", "识别无效干扰，优化 Agent 触发时机"),
    DetectPrivacyBoundary("detect_privacy_boundary", "识别用户暴露个人信息的边界感"),
    IdentifyFirstPainPoint("identify_first_pain_point", "识别用户第一痛点，定义 Agent 核心任务"),
    EvaluateReflectionDepth("evaluate_reflection_depth", "评估复盘内容是否引发认知迭代"),
    TriggerSelfAwareness("trigger_self_awareness", "观察数据变化是否驱动用户产生自我觉察")
}
