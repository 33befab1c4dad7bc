/*
 * Supplies a lazy-list item that inserts a vertical Spacer whose height follows LocalScreenScale.
 */
package com.lorvoro.nook_client.chatbot.intro

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.chatbot.LocalScreenScale

object ComposableSingletonsIntroSectionKt {
    /**
     * Height is 32 dp times scale times 375/414, so at scale 1 it is about 29 dp.
     */
    internal val `lambda$-714021952`: @Composable LazyItemScope.() -> Unit = {
        val scale = LocalScreenScale.current
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height((32 * (scale * 375f / 414f)).dp))
    }
}
