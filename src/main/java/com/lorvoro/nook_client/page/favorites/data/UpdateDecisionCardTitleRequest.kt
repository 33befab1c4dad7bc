package com.lorvoro.nook_client.page.favorites.data

/** Body of PUT api/user/decision-cards/{id}: the new title. */
data class UpdateDecisionCardTitleRequest(
    val title: String
)
