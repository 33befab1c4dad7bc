/*
 * Two reward stages, half and full.
 */
package com.lorvoro.nook_client.page.home.task

enum class RewardStage {
    HALF,
    FULL
}
