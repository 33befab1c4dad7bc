package com.lorvoro.nook_client.page.mbti_result.sample

import com.lorvoro.nook_client.page.mbti_result.data.MBTIResultModel
import com.lorvoro.nook_client.page.mbti_result.data.MBTIResultModel.DimensionScore
import com.lorvoro.nook_client.page.mbti_result.data.MBTIResultModel.RelatedPerson
import com.lorvoro.nook_client.page.mbti_result.data.MBTIResultModel.Section

/**
 * Local sample results for previews; no network or JSON involved.
 */
object MBTIResultSample {

    /** An INFJ result with every section filled in. */
    fun resultInfj(): MBTIResultModel = MBTIResultModel.stub().copy(
        resultName = "INFJ —— 【引路人】",
        quote = "安静地看透人心，\n又温柔地替人点灯。",
        relatedPersons = List(6) { RelatedPerson(name = "甘地", avatarUrl = null) },
        personalityStages = listOf(
            Section(
                title = "【基础版：树洞】",
                body = "朋友深夜找你倾诉，你听完三小时还能给出一份条理清晰的建议。"
            ),
            Section(
                title = "【进阶版：预言家】",
                body = "别人还在犹豫，你已经预判了三步之后的结局，只是懒得说破。"
            ),
            Section(
                title = "【顶配版：理想主义者】",
                body = "把看透的东西变成行动，默默推动身边的人一起变好。"
            ),
        ),
        dimensionScores = listOf(
            DimensionScore("NI", 15),
            DimensionScore("NE", 9),
            DimensionScore("SI", 7),
            DimensionScore("SE", 5),
            DimensionScore("TI", 8),
            DimensionScore("TE", 10),
            DimensionScore("FI", 11),
            DimensionScore("FE", 13),
        ),
        featureSections = listOf(
            Section(title = "博主", body = "罗翔、李子柒"),
            Section(title = "动漫/电视剧", body = "夏目贵志、灶门炭治郎"),
        ),
    )
}
