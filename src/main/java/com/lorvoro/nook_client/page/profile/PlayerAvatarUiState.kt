/*
 * Holds one immutable snapshot of the player-avatar screen, which the view model replaces through
 * copy on every change.
 */
package com.lorvoro.nook_client.page.profile

data class PlayerAvatarUiState(
    val isLoadingProfile: Boolean = true,
    val currentImageUrl: String? = null,
    val step: PlayerAvatarStep = PlayerAvatarStep.PREPARE,
    val sourceImageBytes: ByteArray? = null,
    val isGenerating: Boolean = false,
    val errorMessage: String? = null,
    val isCompleted: Boolean = false
)
