/*
 * Immutable code-entry screen state that starts with an empty code and error, resendSeconds at 59,
 * and both loading flags off.
 */
package com.lorvoro.nook_client.login.viewmodel

data class VerifyCodeUiState(
    val code: String = "",
    val resendSeconds: Int = 59,
    val errorMessage: String = "",
    val isGlobalLoading: Boolean = false,
    val isResendInFlight: Boolean = false
)
