package com.lorvoro.nook_client.page.favorites.data

/** Body of PUT api/user/chat-favorites/{id}: the new title. */
data class UpdateChatFavoriteTitleRequest(
    val title: String
)
