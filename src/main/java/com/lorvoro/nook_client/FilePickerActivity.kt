package com.lorvoro.nook_client

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.ui.theme.NookclientTheme

class FilePickerActivity : BaseActivity() {
    
    @Composable
    override fun ComposeContent() {
        // Theme wraps the Scaffold so its colors and typography reach the picker.
        NookclientTheme {
            // 文件选择界面
            val scaffold = @Composable { innerPadding: PaddingValues ->
                // 使用 innerPadding 作为内边距
                FilePickerScreen(
                    modifier = Modifier.padding(
                       innerPadding
                     )
                )
            }
            // fillMaxSize lets the Scaffold, and so its innerPadding, span the whole window.
            Scaffold(
                modifier = Modifier.fillMaxSize(), // 让 Scaffold 撑满全屏
                content = scaffold,
            )
        }
    }
}
