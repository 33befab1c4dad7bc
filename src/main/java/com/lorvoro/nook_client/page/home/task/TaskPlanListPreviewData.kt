package com.lorvoro.nook_client.page.home.task

/**
 * Fixed literal data. Every plan, task and tag below is built from constants.
 */
object TaskPlanListPreviewData {

    /**
     * This is a getter, not a stored value. Every read builds new lists, so two reads never return
     * the same instance.
     */
    val samplePlans: List<PlanItem>
        get() = buildSamplePlans()

    /**
     * This list is also rebuilt on every read. The ids are opaque sample strings; do not parse
     * them.
     */
    val sampleYesterdayCompleted: List<YesterdayCompletedPlan>
        get() = listOf(
            YesterdayCompletedPlan(
                planId = "2c9932d6003242fdb47cffe05b2badf0",
                phaseId = "a4adfc186e1b419da1a896f4ae45661f",
                title = "1天HIIT燃脂计划",
            ),
            YesterdayCompletedPlan(
                planId = "mock_plan_read_001",
                phaseId = "mock_phase_read_001",
                title = "7日阅读习惯养成",
            ),
        )

    /**
     * Covers all three TaskStatus values across three plan shapes: mixed statuses, a single
     * pending task, and a plan whose counts say all done. Each task's rewardTag repeats the label
     * of its single rewardTags entry.
     */
    private fun buildSamplePlans(): List<PlanItem> {
        // finishedTasks, totalTasks and encourageText are literals, not derived from todayTasks.
        // For example, the first plan lists five today tasks against totalTasks 7, and the last
        // lists one against 3. computeTodayTaskStats on this list gives total 7 (5+1+1), completed
        // 3 (2+0+1) and abandoned 1. Reward strings come in two formats, "5:00" and "20min", so
        // any display code sees both.
        return listOf(
            PlanItem(
                planId = "7e20a079b9064c35bdd93292546498fe",
                phaseId = "23b5fac5a4c341038a6a037765db6e53",
                title = "第一周：混合有氧入门计划",
                encourageText = "加油，你已经坚持了2天，今日还需完成5个任务",
                finishedTasks = 2,
                totalTasks = 7,
                todayTasks = listOf(
                    PlanTaskItem(
                        id = 77478257001L,
                        title = "重复第一天计划，适当提高户外慢跑速度",
                        description = "重复第一天计划，适当提高户外慢跑速度",
                        reward = "5:00",
                        rewardTag = "运动+3",
                        status = TaskStatus.NOT_STARTED,
                        displayOrder = 0,
                        benefitDescription = "提升有氧耐力，强化运动习惯",
                        rewardTags = listOf(
                            TaskRewardTagUi(
                                dimension = "grow_sport",
                                value = 3,
                                label = "运动+3",
                            ),
                        ),
                    ),
                    PlanTaskItem(
                        id = 77478257002L,
                        title = "室内HIIT训练20分钟",
                        description = "室内HIIT训练20分钟",
                        reward = "5:00",
                        rewardTag = "运动+3",
                        status = TaskStatus.COMPLETED,
                        displayOrder = 1,
                        benefitDescription = "提升有氧耐力，强化运动习惯",
                        rewardTags = listOf(
                            TaskRewardTagUi(
                                dimension = "grow_sport",
                                value = 3,
                                label = "运动+3",
                            ),
                        ),
                    ),
                    PlanTaskItem(
                        id = 77478257003L,
                        title = "户外快走3分钟+慢跑2分钟交替",
                        description = "户外快走3分钟+慢跑2分钟交替",
                        reward = "5:00",
                        rewardTag = "运动+3",
                        status = TaskStatus.COMPLETED,
                        displayOrder = 2,
                        benefitDescription = "提升有氧耐力，强化运动习惯",
                        rewardTags = listOf(
                            TaskRewardTagUi(
                                dimension = "grow_sport",
                                value = 3,
                                label = "运动+3",
                            ),
                        ),
                    ),
                    PlanTaskItem(
                        id = 77478257004L,
                        title = "拉伸放松15分钟",
                        description = "拉伸放松15分钟",
                        reward = "5:00",
                        rewardTag = "运动+3",
                        status = TaskStatus.ABANDONED,
                        displayOrder = 4,
                        benefitDescription = "提升有氧耐力，强化运动习惯",
                        rewardTags = listOf(
                            TaskRewardTagUi(
                                dimension = "grow_sport",
                                value = 3,
                                label = "运动+3",
                            ),
                        ),
                    ),
                    PlanTaskItem(
                        id = 77478257005L,
                        title = "原地开合跳30秒+高抬腿30秒重复2组",
                        description = "原地开合跳30秒+高抬腿30秒重复2组",
                        reward = "5:00",
                        rewardTag = "运动+3",
                        status = TaskStatus.NOT_STARTED,
                        displayOrder = 0,
                        benefitDescription = "提升有氧耐力，强化运动习惯",
                        rewardTags = listOf(
                            TaskRewardTagUi(
                                dimension = "grow_sport",
                                value = 3,
                                label = "运动+3",
                            ),
                        ),
                    ),
                ),
            ),
            PlanItem(
                planId = "e5d0b62483e746c689e54ac8a2a9c220",
                phaseId = "2437f1f72c794308849f1327908bf4ea",
                title = "第一周：技术深耕与案例梳理启动",
                encourageText = "加油，你已经坚持了2天，今日还需完成1个任务",
                finishedTasks = 0,
                totalTasks = 1,
                todayTasks = listOf(
                    PlanTaskItem(
                        id = 77452282001L,
                        title = "筛选3-5个优质项目案例，制作展示文档",
                        description = "筛选3-5个优质项目案例，制作展示文档",
                        reward = "5:00",
                        rewardTag = "财富+3",
                        status = TaskStatus.NOT_STARTED,
                        displayOrder = 0,
                        benefitDescription = "为外包接单和咨询服务提供可视化案例",
                        rewardTags = listOf(
                            TaskRewardTagUi(
                                dimension = "grow_wealth",
                                value = 3,
                                label = "财富+3",
                            ),
                        ),
                    ),
                ),
            ),
            PlanItem(
                planId = "mock_plan_social_001",
                phaseId = "mock_phase_social_001",
                title = "社交轻互动周计划",
                encourageText = "棒🎉，今日该计划全部任务已完成",
                finishedTasks = 3,
                totalTasks = 3,
                todayTasks = listOf(
                    PlanTaskItem(
                        id = 99001001L,
                        title = "与朋友线下散步20分钟并发一张随手拍",
                        description = "与朋友线下散步20分钟并发一张随手拍",
                        reward = "20min",
                        rewardTag = "+2 社交",
                        status = TaskStatus.COMPLETED,
                        displayOrder = 2,
                        benefitDescription = "轻度社交激活情绪账户",
                        rewardTags = listOf(
                            TaskRewardTagUi(
                                dimension = "grow_social",
                                value = 2,
                                label = "+2 社交",
                            ),
                        ),
                    ),
                ),
            ),
        )
    }
}
