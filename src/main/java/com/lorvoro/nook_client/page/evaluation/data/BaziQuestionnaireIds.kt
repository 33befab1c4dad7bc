/*
 * Chooses one of two sets of questionnaire ids by checking whether the host of HttpRequest's
 * current base URL equals the release API host. The public constants copy the chosen set. The
 * choice is made once, when the object is first accessed, so a base URL that changes later does
 * not change the ids.
 */
package com.lorvoro.nook_client.page.evaluation.data

import com.lorvoro.nook_client.baselib.network.HttpRequest

import java.net.URI

/**
 * 测评/答题 questionnaireId —— 线上与测试环境不一致。
 */
internal object BaziQuestionnaireIds {

    private const val RELEASE_API_HOST = "release-api.example"

    private data class IdConfig(
        val annualLabel: Long,
        val loveControlDesire: Long,
        val jungEightDimension: Long,
        val careerAdaptation: Long,
        val regionRecommendation: Long,
    )

    private val config: IdConfig =
        if (isReleaseApiUrl(HttpRequest.currentBaseUrl())) {
            IdConfig(
                annualLabel = 12L,
                loveControlDesire = 13L,
                jungEightDimension = 14L,
                careerAdaptation = 15L,
                regionRecommendation = 16L,
            )
        } else {
            IdConfig(
                annualLabel = 11L,
                loveControlDesire = 12L,
                jungEightDimension = 13L,
                careerAdaptation = 14L,
                regionRecommendation = 15L,
            )
        }

    /** 流年运程 */
    val ANNUAL_LABEL: Long = config.annualLabel

    /** 爱情控制欲 */
    val LOVE_CONTROL_DESIRE: Long = config.loveControlDesire

    /** 荣格八维能力测试 */
    val JUNG_EIGHT_DIMENSION: Long = config.jungEightDimension

    /** 职业适配 */
    val CAREER_ADAPTATION: Long = config.careerAdaptation

    /** 地区适配推荐 */
    val REGION_RECOMMENDATION: Long = config.regionRecommendation

    private fun isReleaseApiUrl(baseUrl: String): Boolean {
        return try {
            // URI.host is null when the URL has no parsable host, such as a relative path. orEmpty
            // turns that into a string that never matches.
            val host = URI(baseUrl).host.orEmpty()
            host.equals(RELEASE_API_HOST, ignoreCase = true)
        } catch (e: Throwable) {
            false
        }
    }
}
