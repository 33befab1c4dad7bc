/*
 * Returns a handler that closes whichever menu is open by clearing the expanded key.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.compose.runtime.MutableState

fun menuDismissAction(expandedMenuKey: MutableState<String?>): () -> Unit = { expandedMenuKey.value = (null) }
