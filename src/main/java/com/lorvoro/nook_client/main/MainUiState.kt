/*
 * Holds session details for the main screen plus nullable pending values, where null means nothing
 * is pending and isLoginStateReady defaults to false.
 */
package com.lorvoro.nook_client.main

data class MainUiState(
    val isLoggedIn: Boolean = false,
    val isLoginStateReady: Boolean = false,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val pendingTaskSelectedDate: String? = null,
    val pendingHomeTabIndex: Int? = null,
    val pendingNookComposerText: String? = null,
    val pendingNookPlanType: String? = null,
    val pendingOnboardingQ1Text: String? = null,
    val pendingOnboardingQ2Text: String? = null,
)
