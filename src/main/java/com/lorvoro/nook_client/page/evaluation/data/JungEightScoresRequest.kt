package com.lorvoro.nook_client.page.evaluation.data

/**
 * 칼 융 심리학의 8가지 인지 기능별 원점수 모델입니다.
 */
data class JungEightScoresRequest(
    val Ni: Int,
    val Te: Int,
    val Fi: Int,
    val Se: Int,
    val Ne: Int,
    val Ti: Int,
    val Fe: Int,
    val Si: Int
)
