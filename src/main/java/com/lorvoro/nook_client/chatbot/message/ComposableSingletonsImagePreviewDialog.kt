/*
 * Holds a composable that draws the ic_arrow_back drawable as a white 24 dp icon.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

object `ComposableSingletons$ImagePreviewDialogKt` {
    /**
     * The content description gives screen readers a label, because the icon shows no text.
     */
    internal val `lambda$-1283040217`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(id = com.lorvoro.nook_client.R.drawable.ic_arrow_back),
            contentDescription = "返回",
            modifier = androidx.compose.ui.Modifier.size(24.dp),
            tint = androidx.compose.ui.graphics.Color.White,
        )
    }
}
