/*
 * Shows a full-screen camera preview drawn by a GLSurfaceView, with a round white capture button
 * laid over it near the bottom. CameraPage only forwards its two callbacks to CameraContent, which
 * passes onSurfaceTextureReady to a CameraRenderer built on the view and wires onCaptureClick to
 * the button's tap. The preview composable runs CameraContent with empty callbacks.
 */
package com.lorvoro.nook_client.photo.page

import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorvoro.nook_client.photo.renderer.CameraRenderer

@Composable
fun CameraPage(onSurfaceTextureReady: (SurfaceTexture) -> Unit,
               onCaptureClick: () -> Unit,) {
    CameraContent(
        onCaptureClick = onCaptureClick,
        onSurfaceTextureReady = onSurfaceTextureReady
    )
}

@Composable
fun CameraContent(
    onCaptureClick: () -> Unit,
    onSurfaceTextureReady: (SurfaceTexture) -> Unit
) {
    // Box children stack in order, so the button declared after the preview draws on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        // 카메라 프리뷰용 GLSurfaceView
        AndroidView(
            factory = { context ->
                GLSurfaceView(context).apply {
                    // The renderer sets itself on the view (a render mode needs one) and hands on
                    // the camera texture once its surface exists.
                    CameraRenderer(this, onSurfaceTextureReady)
                    // Continuous mode redraws every frame on the GL thread, so new camera frames
                    // show without explicit requestRender calls.
                    renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // 하단 촬영 버튼
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 60.dp)
        ) {
            CaptureButton(onClick =onCaptureClick)
        }
    }
}

@Composable
fun CaptureButton(onClick: () -> Unit) {
    // Remembered so the same source survives recomposition; with indication set to null, a tap
    // shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Modifier order shapes the button: a 4dp white ring on the 80dp edge, then 6dp padding, so
    // the filled circle is 68dp wide with a 2dp gap inside the ring, and clickable, coming after
    // padding, only takes taps inside that 68dp area.
    Box(
        modifier = Modifier
            .size(80.dp)
            .border(4.dp, Color.White, CircleShape)
            .padding(6.dp)
            .background(Color.White, shape = CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    )
}

@Preview(showBackground = true, widthDp = 360, heightDp = 640)
@Composable
fun CameraContentPreview() {
    CameraContent(
        onCaptureClick = {},
        onSurfaceTextureReady = {  }
    )
}
