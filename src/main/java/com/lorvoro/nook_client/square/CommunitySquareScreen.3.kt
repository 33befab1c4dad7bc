package com.lorvoro.nook_client.square

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.R

// Horizontal row led by the assessment lab card, followed by at most ten realm cards.
@Composable
private fun EntrySection(
    realms: List<RealmItemKt>,
    onLabClick: () -> Unit,
    onRealmClick: (RealmItemKt) -> Unit,
) {
    val labTitle = stringResource(R.string.square_realm_assessment_lab)
    val hotLabel = stringResource(R.string.square_label_hot)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
    ) {
        // The fixed 119dp height includes the 8dp top and bottom content padding, leaving 103dp
        // for the cards.
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(119.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                // The lab card is always the first item, so the row is never empty.
                RealmCard(labTitle, hotLabel, true, true, null, onLabClick)
            }
            // Only the first ten realms are shown; a shorter list shows all of its realms, and an
            // empty one leaves only the lab card.
            itemsIndexed(realms.take(10)) { _, realm ->
                RealmCard(realm.name, realm.badgeId, false, false, realm.realmImage) { onRealmClick(realm) }
            }
        }
    }
}
