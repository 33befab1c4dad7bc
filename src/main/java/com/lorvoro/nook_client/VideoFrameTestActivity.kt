/*
 * Test activity that lets the user pick a video and shows frames taken from it. The picked Uri is
 * held in Compose state, so storing it from the picker result redraws the screen passed to
 * setContent.
 */
package com.lorvoro.nook_client

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorvoro.nook_client.baselib.screen.ScreenAdapt

/**
 * 视频抽帧测试页：选择视频后经 [com.lorvoro.nook_client.baselib.customViews.VideoFrameView] 展示抽出的帧。
 */
class VideoFrameTestActivity : ComponentActivity() {

    /**
     * Assigning this Compose state makes the setContent screen recompose with the new Uri.
     */
    private var videoUri: Uri? by mutableStateOf(null)

    /**
     * Registered in a property initializer, before the activity starts, as the Activity Result API
     * requires.
     */
    private val videoPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // A cancelled pick, or a result without data, leaves the previous Uri shown.
                result.data?.data?.let { videoUri = it }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenAdapt.applyActivity(this)
        setContent {
            VideoFrameTestScreen(
                videoUri = videoUri,
                onChooseVideoClicked = {
                    val intent = Intent(Intent.ACTION_PICK).apply {
                        type = "video/*"
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    videoPickerLauncher.launch(intent)
                },
            )
        }
    }
}
