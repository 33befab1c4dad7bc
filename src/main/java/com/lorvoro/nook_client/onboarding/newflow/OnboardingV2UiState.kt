/*
 * Holds the onboarding screen state as one immutable snapshot: the current step, each question's
 * choice or free-text answer, how Q2 was reached, and the loading and dialog flags.
 */
package com.lorvoro.nook_client.onboarding.newflow

/**
 * Onboarding 新版 UI 状态。
 *
 * - [hasValidAnswer] 表示当前问卷步骤是否已有可提交的答案。
 */
data class OnboardingV2UiState(
    val step: OnboardingStep = OnboardingStep.Guide1,
    val q1UsesFreeInput: Boolean = false,
    val q1OptionId: String? = null,
    val q1FreeText: String = "",
    val q2UsesFreeInput: Boolean = false,
    val q2OptionId: String? = null,
    val q2FreeText: String = "",
    /** Q2 进入路径 */
    val q2EnteredVia: Q2EnteredVia = Q2EnteredVia.None,
    val loading: LoadingSubState = LoadingSubState.Idle,
    /** 是否显示登录框 */
    val showAuthDialog: Boolean = false,
    /** 是否处于状态恢复中，默认 true */
    val isRestoring: Boolean = true,
) {
    /**
     * Checks only the answer field of the current step; for example, Q1Free with text "  " is
     * false because it is blank, and guide steps are always false.
     */
    val hasValidAnswer: Boolean
        get() = when (step) {
            OnboardingStep.Q1Choice -> q1OptionId != null
            OnboardingStep.Q1Free -> q1FreeText.isNotBlank()
            OnboardingStep.Q2Choice -> q2OptionId != null
            OnboardingStep.Q2Free -> q2FreeText.isNotBlank()
            else -> false
        }
}
