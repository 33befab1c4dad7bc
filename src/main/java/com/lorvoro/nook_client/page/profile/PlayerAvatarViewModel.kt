package com.lorvoro.nook_client.page.profile

import com.lorvoro.nook_client.page.online.data.model.UserProfile

private const val TAG = "PlayerAvatarViewModel"
/**
 * Returns null for a missing profile or a blank image URL.
 */
internal fun UserProfile?.resolvePlayerImageUrl(): String? {
    val profile = this ?: return null
    return profile.personaImageUrl?.takeIf { it.isNotBlank() }
}
