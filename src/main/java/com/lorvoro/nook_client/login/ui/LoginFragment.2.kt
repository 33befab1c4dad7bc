package com.lorvoro.nook_client.login.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.lorvoro.nook_client.ui.theme.NookclientTheme

/**
 * This preview has phone login selected, the agreement unchecked and loading off, and every
 * callback is a no-op, so nothing navigates.
 */
@Preview
@Composable
private fun LoginScreenPreview() {
    NookclientTheme {
        LoginScreen(
            value = "+8613800000000",
            email = "test@example.com",
            loginMethod = LoginMethod.PHONE,
            isAgreementChecked = false,
            isLoading = false,
            isEmailValid = true,
            isEmailEditing = false,
            onValueChange = {},
            onEmailChange = {},
            onCountryCodeClick = {},
            onLoginMethodChange = {},
            onLoginClick = {},
            onAgreementUrlClick = {}
        )
    }
}
