/*
 * Renders the realm at index as a RealmCard, and a click on the card passes that realm back
 * through onRealmClick.
 */
package com.lorvoro.nook_client.square

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.RealmItemContent(
    realmItems: List<Any?>,
    index: Int,
    onRealmClick: (RealmItemKt) -> Unit,
) {
    // The cast throws if the entry is not a RealmItemKt.
    val realm = realmItems[index] as RealmItemKt
    // A null heat is shown as "--", and isLab is always passed as false.
    RealmCard(
        name = realm.name,
        heatText = realm.heat ?: "--",
        isLab = false,
        isHot = realm.isHot,
        iconUrl = realm.iconUrl,
        onClick = { onRealmClick(realm) },
    )
}
