/*
 * Shows a screen where the user picks several HEIC files and then sees each one listed with its
 * URI and an image preview. FilePickerActivity wraps FilePickerScreen in the app theme and a
 * full-screen Scaffold, and passes the Scaffold's inner padding down as a modifier. The picker's
 * result replaces a remembered URI list, and that change recomposes the list below the button.
 */
package com.lorvoro.nook_client

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.picker.PickerMediaType
import com.lorvoro.nook_client.baselib.picker.PickerMode
import com.lorvoro.nook_client.baselib.picker.filePickerLauncher
import com.lorvoro.nook_client.ui.theme.NookclientTheme

class FilePickerActivity : BaseActivity() {
    
    @Composable
    override fun ComposeContent() {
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
            // The Scaffold passes its inner padding to the content lambda above, which forwards it
            // so the screen stays clear of the Scaffold's bars and insets.
            Scaffold(
                modifier = Modifier.fillMaxSize(), // 让 Scaffold 撑满全屏
                content = scaffold,
            )
        }
    }
}


/**
 * The opt-in is required because GlideImage is marked with the experimental Glide Compose
 * annotation.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun FilePickerScreen(modifier: Modifier = Modifier) {
    // Each picker result replaces this list rather than adding to it. remember keeps the list only
    // while this composable stays in the composition.
    var selectedFiles by remember { mutableStateOf<List<Uri>>(listOf()) }

    // 文件选择器
    val launchFilePicker = filePickerLauncher(
        mode = PickerMode.Multiple,
        onResult = { uris -> selectedFiles = uris },
    )

    // The caller's modifier comes first, so the 16 dp padding is added inside the Scaffold padding
    // rather than replacing it.
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 文件选择按钮
        Button(
            onClick = {
                launchFilePicker(PickerMediaType.Extension("heic"))
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
        ) {
            Text("选择 heic 文件", style = androidx.compose.material3.MaterialTheme.typography.headlineSmall)
        }

        // 显示选择的文件
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // No key is given, so items are tracked by position in the list.
            items(selectedFiles) { uri ->
                Text(text = uri.toString(), modifier = Modifier.padding(bottom = 8.dp))
                // Passing null as contentDescription leaves the preview out of accessibility
                // descriptions.
                GlideImage(
                    model = uri,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                )
            }
        }
    }
}

/**
 * The preview starts with an empty list, so only the button appears.
 */
@Preview(showBackground = true)
@Composable
fun FilePickerScreenPreview() {
    NookclientTheme {
        FilePickerScreen()
    }
}
