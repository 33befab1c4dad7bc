/*
 * Success and failure outcomes of removing a favorite or editing its title, shown as toasts.
 */
package com.lorvoro.nook_client.page.favorites

enum class FavoritesToastEvent {
    RemoveFavoriteSuccess,
    RemoveFavoriteFailure,
    EditTitleSuccess,
    EditTitleFailure,
}
