package com.lorvoro.nook_client.login.ui

import androidx.compose.runtime.Composable

/**
 * Renders with fixed sample values. Every callback does nothing.
 */
val secondLoginFragmentLambda: @Composable () -> Unit = {
    SecondLoginScreen(
        maskedPhone = "13800138000",
        gameName = "NOOK 玩家预览",
        isAuthorized = null,
        onBack = { },
        onAuthorizationChange = { _ -> },
        onNavigateToUserAgreement = { },
        onNavigateToPrivacyPolicy = { }
    )
}
