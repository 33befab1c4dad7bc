/*
 * Signals the verification screen handles once each: a sent-code toast, clearing the code, an
 * error message, or a successful login.
 */
package com.lorvoro.nook_client.login.viewmodel

import com.lorvoro.nook_client.login.data.model.LoginResponse
import com.lorvoro.nook_client.onboarding.OnboardingEntryGate

sealed class VerifyCodeEvent {
    object ShowSentToast : VerifyCodeEvent()
    object ClearCode : VerifyCodeEvent()
    data class ShowError(val message: String) : VerifyCodeEvent()
    /**
     * Carries the onboarding gate's entry decision together with the login response.
     */
    data class LoginSuccess(
        val loginResponse: LoginResponse,
        val entryDecision: OnboardingEntryGate.EntryDecision
    ) : VerifyCodeEvent()
}
