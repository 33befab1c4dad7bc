/*
 * Holds two reusable composable blocks for lazy-list items. The object builds them once, on first
 * use, and other code reads them through getters whose setters are private. One draws the full
 * feed header. The other shows a small white spinner centred in a full-width row.
 */
package com.lorvoro.nook_client.square

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsCommunitySquareScreen {
    internal lateinit var `lambda$1478466455` : @Composable LazyItemScope.() -> Unit
        private set
    internal lateinit var `lambda$-407239081` : @Composable LazyItemScope.() -> Unit
        private set

    /**
     * Both properties are set only here, so every read after the object loads returns the same
     * lambda instances.
     */
    init {
        `lambda$1478466455` = {
            FullFeedHeader()
        }
        // The row's height comes out to 52 dp: a 20 dp indicator plus 16 dp of padding above and
        // below.
        `lambda$-407239081` = {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            }
        }
    }
}
