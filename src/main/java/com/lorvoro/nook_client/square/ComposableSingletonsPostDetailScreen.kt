/*
 * Keeps three fixed composable lambdas for the post detail screen, created once in the init block
 * and readable only inside the module. One shows the localized page title from string resources.
 * The other two draw 24 dp white icons from drawable resources.
 */
package com.lorvoro.nook_client.square

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.NookPageTitle

object ComposableSingletonsPostDetailScreen {
    internal lateinit var `lambda$-77383168` : @Composable () -> Unit
        private set
    internal lateinit var `lambda$-1358744224` : @Composable () -> Unit
        private set
    internal lateinit var `lambda$-1018600301` : @Composable () -> Unit
        private set

    /**
     * Each lambda is built once here, and the same instance comes back on every read, so callers
     * pass shared content rather than a new lambda each time.
     */
    init {
        `lambda$-77383168` = {
            NookPageTitle(stringResource(R.string.post_detail_title))
        }
        // With a null contentDescription, accessibility services treat this icon as decorative and
        // announce nothing for it on its own.
        `lambda$-1358744224` = {
            Icon(
                painter = painterResource(R.drawable.icon_common_back),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
        }
        `lambda$-1018600301` = {
            Icon(
                painter = painterResource(R.drawable.ic_more_vert),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
        }
    }
}
