package com.lorvoro.nook_client.chatbot.model

/** 解决方案下相似案例 */
data class SolutionExperienceCase(
    val id: Int = 0,
    val scene: String = "",
    val similarity: Float = 0f,
    val metadata: SolutionCaseMetadata = SolutionCaseMetadata(),
    val profile: SolutionCaseProfile = SolutionCaseProfile(),
    val situation: SolutionCaseSituation = SolutionCaseSituation(),
    val logic: SolutionCaseLogic = SolutionCaseLogic()
)
