/*
 * Login screen state, defaulting to "+86", an empty phone and a disabled login button.
 */
package com.lorvoro.nook_client.login.viewmodel

data class LoginUiState(
    val countryCode: String = "+86",
    val phoneNumber: String = "",
    val isAgreed: Boolean = false,
    val isLoginButtonEnabled: Boolean = false,
    val isLoading: Boolean = false
)
