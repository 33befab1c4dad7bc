/*
 * Restore data and callbacks, defaulting to no-ops and false, that OnboardingVideoHolder's
 * listeners call; a caller can replace them without registering the listeners again.
 */
package com.lorvoro.nook_client.onboarding

internal class OnboardingVideoRuntimeHolder {
    var restore: OnboardingRestoreState? = null
    var getDidApply: () -> Boolean = { false }
    var setDidApply: (Boolean) -> Unit = {}
    var setVideoPrepared: (Boolean) -> Unit = {}
    var setVideoDurationMs: (Int) -> Unit = {}
    var getShouldEnterMainOnVideoComplete: () -> Boolean = { false }
    var onEnterMain: () -> Unit = {}
    var setShowBirthdaySheet: (Boolean) -> Unit = {}
    var setShowBirthplaceSheet: (Boolean) -> Unit = {}
}
