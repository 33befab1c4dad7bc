/*
 * Builds a fully populated detail state from hard-coded sample text, so the screen can render
 * without loaded data. Each section is filled inline, and the timeline flags only the second of
 * its three steps, the final choice, with true. The JvmName annotation pins the generated JVM
 * class name to the file name, so Java callers see a stable class.
 */
@file:JvmName("ExperienceDetailUiStateKt")

package com.lorvoro.nook_client.page.experience

/**
 * Each call returns a new instance, and pageTitle keeps its default. The actions list holds three
 * entries, each a single long string.
 */
fun experienceDetailPlaceholderUiState(): ExperienceDetailUiState = ExperienceDetailUiState(
    profile = ExperienceProfileUiState(
        avatarText = "李",
        ageDisplay = "34",
        isMale = true,
        tags = listOf(
            "长安大学（211）本科",
            "车辆工程专业",
        ),
        summary = "车辆工程比赛绩点 3.4，有一段车企实习",
    ),
    externalPressure = LabeledSectionUiState(
        title = "外部压力",
        content = "父母觉得稳一点好，但自己想去更好的平台看看",
    ),
    timeline = ExperienceTimelineUiState(
        decisionTime = "2023年9月",
        stage = "大四上，考研备考中",
        steps = listOf(
            ExperienceTimelineStepUiState("纠结: 考研 vs 工作", false),
            ExperienceTimelineStepUiState("最终选择: 考研", true),
            ExperienceTimelineStepUiState("决策结果: 10 个月后考研上岸", false),
        ),
    ),
    finalChoice = LabeledSectionUiState(
        title = "最终选择",
        content = "考重庆大学的研究生",
    ),
    coreConsideration = LabeledSectionUiState(
        title = "核心考量",
        content = "在知乎上看到一位在车企工作的前辈说，重大车辆的毕业业生进研究院的概率比普通 211 高很多，上限完全不同。自己不想以后回想起来后悔没试过。",
    ),
    actions = ExperienceActionsUiState(
        listOf(
            "直接在本校的就业系统里翻出前两届去重庆大学读研的学长，给其中两个发了邮件，问到了他们当时用的专业课参考书和复试被问到的具体题目。",
            "去闲鱼上花 80 块买了一个自称是重大车辆直系学长的整理的笔记，虽然不确定真假，但里面画的重点确实比自己瞎看书清晰。",
            "完全放弃了本校专业课的复习，把时间都砸在重大要求的《机械设计》上，B站上找了吉林大学的公开课视频，翻来覆去看了三遍。",
        ),
    ),
    result = ExperienceResultUiState(
        elapsed = "距今: 2年 7个月",
        currentStatus = "现状: 当年初试分数刚好压线，复试后被刷，调剂到了一所比本校层次还差点的双非，现在在一家零部件供应商做技术，薪资一般。",
        retrospective = "复盘与建议: 这个事最亏的不是没考上，是自己把路走窄了。当时把本校的备考完全扔掉，结果调剂的时候连本校都回不去，因为考试科目不一样，本校不收。冲985本身没错，打听专业课信息那几步也没白做，但得给自己留个保底。别把退路全断了，尤其是本校这种最能兜底的选择，至少得让考试科目兼容一下。",
    ),
)
