/*
 * Compose screen with a pick-video button that, once a Uri is set, shows a full-width 100dp strip
 * of frames from that video.
 */
@file:JvmName("VideoFrameTestActivityKt")

package com.lorvoro.nook_client

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.baselib.customViews.VideoFrameView

@Composable
fun VideoFrameTestScreen(videoUri: Uri?, onChooseVideoClicked: () -> Unit) {
    val context = LocalContext.current
    // Tied to this composition, so extractor work launched in it is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    Column {
        Button(onClick = onChooseVideoClicked) {
            Text("选择视频")
        }

        // 选中视频后展示抽帧结果；同一 Uri 复用同一个抽帧器
        if (videoUri != null) {
            // Keyed on videoUri, so a new extractor is made only when the Uri changes, and
            // recompositions reuse the existing one.
            val extractor = remember(videoUri) { VideoFrameView.VideoFrameExtractor(context, videoUri!!, coroutineScope = scope) }
            VideoFrameView.ComposeView(modifier = Modifier.fillMaxWidth().height(100.dp), extractor = extractor)
        }
    }
}
