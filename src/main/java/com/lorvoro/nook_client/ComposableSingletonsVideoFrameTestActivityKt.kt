package com.lorvoro.nook_client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas for the video frame test screen.
 */
internal object ComposableSingletonsVideoFrameTestActivityKt {
    /**
     * Hardcoded English label, so it is not localized.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = { Text("Choose Video") }
}
