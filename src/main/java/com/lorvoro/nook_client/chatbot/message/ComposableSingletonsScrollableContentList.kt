package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

object ComposableSingletonsScrollableContentListKt {
    // Empty content for the pull-to-refresh box
    internal val `lambda$-529303599`: @Composable BoxScope.() -> Unit = {
    }

    /**
     * This item content only draws HistoryDivider.
     */
    internal val `lambda$-1961455285`: @Composable LazyItemScope.() -> Unit = {
        HistoryDivider()
    }

    /**
     * A fixed 20 dp gap. Unlike the intro spacer, it is not multiplied by LocalScreenScale.
     */
    internal val `lambda$1344726314`: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(20.dp))
    }
}
