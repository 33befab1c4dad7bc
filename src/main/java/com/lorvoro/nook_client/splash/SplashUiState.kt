/*
 * Immutable snapshot of splash state; every field defaults to false or null, so SplashUiState()
 * means nothing is pending.
 */
package com.lorvoro.nook_client.splash

import com.lorvoro.nook_client.system.data.model.PlatformVersion

data class SplashUiState(
    val showPrivacyDialog: Boolean = false,
    val needNavigateToMain: Boolean = false,
    val forceUpdateVersion: PlatformVersion? = null,
)
