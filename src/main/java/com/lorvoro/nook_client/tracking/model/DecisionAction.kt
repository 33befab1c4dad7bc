/*
 * Decision actions, each pairing a camelCase code with a display description.
 */
package com.lorvoro.nook_client.tracking.model

enum class DecisionAction(val code: String, val desc: String) {
    FavoriteDecision("favoriteDecision", "收藏决策建议"),
    AdoptPlan("adoptPlan", "采纳 Plan A/B"),
    NoFeedback("noFeedback", "不反馈")
}
