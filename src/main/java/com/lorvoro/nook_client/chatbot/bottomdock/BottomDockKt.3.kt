package com.lorvoro.nook_client.chatbot.bottomdock

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.model.UploadStatus
import com.lorvoro.nook_client.ui.theme.ColorPalette

// Draws a single chat attachment preview, including its upload or failure overlay
// and its remove control.
@Composable
private fun ComposerAttachmentPreviewView(
    attachment: ChatAttachment,
    onRemove: () -> Unit,
    onRetry: () -> Unit = {},
    s: Float,
    modifier: Modifier = Modifier
) {
    val tapToRetryLabel = stringResource(id = R.string.chat_upload_tap_retry)
    val failedLabel = stringResource(id = R.string.chat_upload_failed_status)
    // Pending and Uploading both count as in progress and share one spinner overlay.
    val isUploading = attachment.uploadStatus == UploadStatus.Pending || attachment.uploadStatus == UploadStatus.Uploading
    val isFailed = attachment.uploadStatus == UploadStatus.Failed

    // Every size, corner radius and font size is multiplied by s, so the whole preview scales as
    // one unit.
    Box(
        modifier = modifier.size(64.dp * s)
    ) {
        // A local file is preferred over the remote URL; when both are null a placeholder box is
        // drawn instead.
        val previewModel = attachment.localPath ?: attachment.remoteUrl
        if (previewModel != null) {
            AsyncImage(
                model = previewModel,
                contentDescription = "Attachment preview",
                modifier = Modifier
                    .size(64.dp * s)
                    .clip(RoundedCornerShape(8.dp * s)),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .size(64.dp * s)
                    .clip(RoundedCornerShape(8.dp * s))
                    .background(ColorPalette.NeutralE0),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "IMG",
                    color = ColorPalette.Neutral999,
                    fontSize = 9.sp * s
                )
            }
        }

        if (isUploading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp * s))
                    .background(Color.Black.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp * s),
                    color = Color.White,
                    strokeWidth = 2.dp * s
                )
            }
        }

        if (isFailed) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp * s))
                    .background(Color.Black.copy(alpha = 0.5f))
                    .then(
                        if (attachment.isNetworkError) {
                            Modifier.clickable(onClick = onRetry)
                        } else {
                            Modifier
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (attachment.isNetworkError) tapToRetryLabel else failedLabel,
                    color = Color.White,
                    fontSize = 10.sp * s,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        // The remove target is 40dp*s while the icon is 14dp*s, so the tap area is larger than the
        // visible icon. At s = 1, the 40dp box is shifted 20dp right and 20dp up, centring it on
        // the preview's top-right corner and extending past the 64dp bounds.
        val closeBox = 40.dp * s
        val closeIcon = 14.dp * s
        val offsetPart = closeBox / 2
        // Declared last so it draws above both overlays, and stays tappable even while the failure
        // overlay is shown.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = offsetPart, y = -offsetPart)
                .size(closeBox)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_attachment_close),
                contentDescription = "Remove",
                modifier = Modifier.size(closeIcon)
            )
        }
    }
}
