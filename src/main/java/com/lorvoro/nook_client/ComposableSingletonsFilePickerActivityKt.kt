/*
 * Supplies composable lambdas for the file picker screen. lambda-2 builds a full-screen Scaffold
 * whose content slot is lambda-1, and lambda-1 pads FilePickerScreen by the Scaffold's inner
 * padding. lambda-3 is a button label, and lambda-4 draws the screen without padding.
 */
package com.lorvoro.nook_client

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas for the file picker screen.
 */
internal object ComposableSingletonsFilePickerActivityKt {
    val `lambda-1`: @Composable (PaddingValues) -> Unit = { innerPadding ->
        // 文件选择界面，使用 innerPadding 作为内边距
        FilePickerScreen(
            modifier = androidx.compose.ui.Modifier.padding(innerPadding),
        )
    }

    /**
     * lambda-1 is read only when this lambda runs, so the order in which the two properties are
     * declared does not matter.
     */
    val `lambda-2`: @Composable () -> Unit = {
        Scaffold(
            modifier = androidx.compose.ui.Modifier.fillMaxSize(), // 让 Scaffold 撑满全屏
            content = `lambda-1`,
        )
    }

    val `lambda-3`: @Composable RowScope.() -> Unit = { Text("Select HEIC Images") }

    val `lambda-4`: @Composable () -> Unit = { FilePickerScreen() }
}
