package com.lorvoro.nook_client.noki

// Модель данных рекомендации
internal data class TaskRecommendationItem(
    val description: String,
    val actionButtonText: String,
    val energyLabel: String
)
