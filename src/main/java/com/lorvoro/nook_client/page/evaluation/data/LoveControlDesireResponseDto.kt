package com.lorvoro.nook_client.page.evaluation.data

/**
 * 연애 관계 내 통제 욕구 레이블 진단 결과 DTO 모델입니다.
 */
data class LoveControlDesireResponseDto(
    val label: String,
    val description: String
)
