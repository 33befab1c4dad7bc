/*
 * Supplies fixed sample plans and yesterday-completed entries built entirely from literals, with
 * no input and no stored state. Both public properties are getters, so each read builds fresh
 * lists rather than handing out a shared instance. The plans are chosen to cover distinct states:
 * a five-task plan mixing completed, abandoned and not-started tasks, a plan with one not-started
 * task, and a plan whose only task is done. Passed to TaskPlanMetrics.computeTodayTaskStats,
 * samplePlans counts total 7, completed 3 and abandoned 1.
 */
package com.lorvoro.nook_client.page.home.task

/**
 * Holds no fields, so every value it returns comes straight from the literals below.
 */
object TaskPlanListPreviewData {

    /**
     * Calls buildSamplePlans on every access, so two reads return two separate list instances.
     */
    val samplePlans: List<PlanItem>
        get() = buildSamplePlans()

    /**
     * Two entries pairing a plan id and phase id with a phase title. The first uses 32-character
     * hex ids and the second readable mock ids, so ids here are plain strings of either form.
     */
    val sampleYesterdayCompleted: List<YesterdayCompletedPlan>
        get() = listOf(
            YesterdayCompletedPlan(
                planId = "2c9932d6003242fdb47cffe05b2badf0",
                phaseId = "a4adfc186e1b419da1a896f4ae45661f",
                phaseTitle = "1天HIIT燃脂计划",
            ),
            YesterdayCompletedPlan(
                planId = "mock_plan_read_001",
                phaseId = "mock_phase_read_001",
                phaseTitle = "7日阅读习惯养成",
            ),
        )

    /**
     * Three plans in fixed order. progressCompleted and progressTotal are literals set apart from
     * todayTasks: the first plan reports 2 of 7 while listing five tasks, so overall progress and
     * today's task list come from separate fields. The subtitle is likewise fixed text and is not
     * computed from the tasks.
     */
    private fun buildSamplePlans(): List<PlanItem> {
        // In every sample task, title equals taskTitle and rewardText equals the label of its
        // single reward tag. Each plan uses one tag type, grow_sport, grow_wealth and grow_social
        // in turn. estimatedTime appears both as "5:00" and as "20min", so it is free text. The
        // first plan alone covers COMPLETED, ABANDONED and NOT_STARTED.
        return listOf(
            PlanItem(
                id = "7e20a079b9064c35bdd93292546498fe",
                phaseId = "23b5fac5a4c341038a6a037765db6e53",
                name = "第一周：混合有氧入门计划",
                subtitle = "加油，你已经坚持了2天，今日还需完成5个任务",
                progressCompleted = 2,
                progressTotal = 7,
                todayTasks = listOf(
                    PlanTaskItem(
                        taskId = 77478257001L,
                        title = "重复第一天计划，适当提高户外慢跑速度",
                        taskTitle = "重复第一天计划，适当提高户外慢跑速度",
                        estimatedTime = "5:00",
                        rewardText = "运动+3",
                        status = TaskStatus.NOT_STARTED,
                        taskBenefits = "提升有氧耐力，强化运动习惯",
                        rewardTags = listOf(
                            TaskRewardTagUi(
                                type = "grow_sport",
                                amount = 3,
                                label = "运动+3",
                            ),
                        ),
                    ),
                    PlanTaskItem(
                        taskId = 77478257002L,
                        title = "室内HIIT训练20分钟",
                        taskTitle = "室内HIIT训练20分钟",
                        estimatedTime = "5:00",
                        rewardText = "运动+3",
                        status = TaskStatus.COMPLETED,
                        taskBenefits = "提升有氧耐力，强化运动习惯",
                        rewardTags = listOf(
                            TaskRewardTagUi(
                                type = "grow_sport",
                                amount = 3,
                                label = "运动+3",
                            ),
                        ),
                    ),
                    PlanTaskItem(
                        taskId = 77478257003L,
                        title = "户外快走3分钟+慢跑2分钟交替",
                        taskTitle = "户外快走3分钟+慢跑2分钟交替",
                        estimatedTime = "5:00",
                        rewardText = "运动+3",
                        status = TaskStatus.COMPLETED,
                        taskBenefits = "提升有氧耐力，强化运动习惯",
                        rewardTags = listOf(
                            TaskRewardTagUi(
                                type = "grow_sport",
                                amount = 3,
                                label = "运动+3",
                            ),
                        ),
                    ),
                    PlanTaskItem(
                        taskId = 77478257004L,
                        title = "拉伸放松15分钟",
                        taskTitle = "拉伸放松15分钟",
                        estimatedTime = "5:00",
                        rewardText = "运动+3",
                        status = TaskStatus.ABANDONED,
                        taskBenefits = "提升有氧耐力，强化运动习惯",
                        rewardTags = listOf(
                            TaskRewardTagUi(
                                type = "grow_sport",
                                amount = 3,
                                label = "运动+3",
                            ),
                        ),
                    ),
                    PlanTaskItem(
                        taskId = 77478257005L,
                        title = "原地开合跳30秒+高抬腿30秒重复2组",
                        taskTitle = "原地开合跳30秒+高抬腿30秒重复2组",
                        estimatedTime = "5:00",
                        rewardText = "运动+3",
                        status = TaskStatus.NOT_STARTED,
                        taskBenefits = "提升有氧耐力，强化运动习惯",
                        rewardTags = listOf(
                            TaskRewardTagUi(
                                type = "grow_sport",
                                amount = 3,
                                label = "运动+3",
                            ),
                        ),
                    ),
                ),
            ),
            PlanItem(
                id = "e5d0b62483e746c689e54ac8a2a9c220",
                phaseId = "2437f1f72c794308849f1327908bf4ea",
                name = "第一周：技术深耕与案例梳理启动",
                subtitle = "加油，你已经坚持了2天，今日还需完成1个任务",
                progressCompleted = 0,
                progressTotal = 1,
                todayTasks = listOf(
                    PlanTaskItem(
                        taskId = 77452282001L,
                        title = "筛选3-5个优质项目案例，制作展示文档",
                        taskTitle = "筛选3-5个优质项目案例，制作展示文档",
                        estimatedTime = "5:00",
                        rewardText = "财富+3",
                        status = TaskStatus.NOT_STARTED,
                        taskBenefits = "为外包接单和咨询服务提供可视化案例",
                        rewardTags = listOf(
                            TaskRewardTagUi(
                                type = "grow_wealth",
                                amount = 3,
                                label = "财富+3",
                            ),
                        ),
                    ),
                ),
            ),
            PlanItem(
                id = "mock_plan_social_001",
                phaseId = "mock_phase_social_001",
                name = "社交轻互动周计划",
                subtitle = "棒🎉，今日该计划全部任务已完成",
                progressCompleted = 3,
                progressTotal = 3,
                todayTasks = listOf(
                    PlanTaskItem(
                        taskId = 99001001L,
                        title = "与朋友线下散步20分钟并发一张随手拍",
                        taskTitle = "与朋友线下散步20分钟并发一张随手拍",
                        estimatedTime = "20min",
                        rewardText = "+2 社交",
                        status = TaskStatus.COMPLETED,
                        taskBenefits = "轻度社交激活情绪账户",
                        rewardTags = listOf(
                            TaskRewardTagUi(
                                type = "grow_social",
                                amount = 2,
                                label = "+2 社交",
                            ),
                        ),
                    ),
                ),
            ),
        )
    }
}
