package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.showShortToast
import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.UploadStatus
import com.lorvoro.nook_client.chatbot.service.ImageUploadApi
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

class ChatViewModel(
    application: Application
) : AndroidViewModel(application) {

    companion object

    private val _conversationState = MutableStateFlow(
        ChatConversationState(
            scatteredPositions = generateScatteredPositions()
        )
    )

    private val uploadApi = HttpRequest.create(ImageUploadApi::class.java)
    private val uploadMutex = Mutex()
    private var uploadJob: Job? = null
    private val _pendingInfoConfirmAnimations = MutableStateFlow<Set<String>>(emptySet())

    // Uploads pending composer attachments one after another until none is left.
    private fun triggerUploadQueue() {
        // Only one queue job runs at a time. A trigger while it is active returns here, and the
        // running loop still finds newly pending items because it re-reads state on each pass.
        if (uploadJob?.isActive == true) return

        uploadJob = viewModelScope.launch {
            while (true) {
                // The loop ends once no attachment is Pending, and the job then finishes.
                val next = _conversationState.value.composerAttachments
                    .firstOrNull { it.uploadStatus == UploadStatus.Pending }
                    ?: break

                // Every path below moves the item off Pending, so the loop never picks the same
                // attachment twice unless onRetryUpload resets it.
                updateAttachmentStatus(next.id, UploadStatus.Uploading)

                try {
                    uploadMutex.withLock {
                        val uploadResult = uploadSingleImage(next)
                        if (uploadResult.url != null) {
                            updateAttachment(next.id) {
                                it.copy(
                                    url = uploadResult.url,
                                    uploadStatus = UploadStatus.Success
                                )
                            }
                        } else {
                            updateAttachmentStatus(next.id, UploadStatus.Failed)
                            // A successful response with no image URL also ends up here.
                            showShortToast(uploadResult.errorMessage ?: str(R.string.chat_upload_failed_status))
                        }
                    }
                } catch (e: IOException) {
                    // Network failures are marked retryable. HTTP and other failures below are
                    // not.
                    LogUtil.e("ChatViewModel", "Upload network error for ${next.id}: ${e.javaClass.simpleName}: ${e.message}", e)
                    updateAttachment(next.id) {
                        it.copy(uploadStatus = UploadStatus.Failed, retryable = true)
                    }
                } catch (e: HttpException) {
                    val code = e.code()
                    val body = e.response()?.errorBody()?.string()
                    LogUtil.e("ChatViewModel", "Upload HTTP error: code=$code, body=$body", e)
                    updateAttachment(next.id) {
                        it.copy(uploadStatus = UploadStatus.Failed, retryable = false)
                    }
                } catch (e: Exception) {
                    LogUtil.e("ChatViewModel", "Upload failed for ${next.id}: ${e.javaClass.simpleName}: ${e.message}", e)
                    updateAttachment(next.id) {
                        it.copy(uploadStatus = UploadStatus.Failed, retryable = false)
                    }
                }
            }
        }
    }

    private suspend fun uploadSingleImage(attachment: ChatAttachment): UploadResult {
        val localPath = attachment.localPath
            ?: return UploadResult(errorMessage = str(R.string.chat_upload_failed_empty_path))

        val uri = Uri.parse(localPath)
        val contentResolver = app.contentResolver
        val inputStream = contentResolver.openInputStream(uri)
            ?: run {
                LogUtil.e("ChatViewModel", "Cannot open input stream for uri: $uri")
                return UploadResult(errorMessage = str(R.string.chat_upload_failed_cannot_read))
            }

        val rawBytes: ByteArray
        inputStream.use { rawBytes = it.readBytes() }
        LogUtil.d("ChatViewModel", "Image raw size: ${rawBytes.size} bytes")

        // 5 MiB is 5,242,880 bytes. Anything at or under it is sent without re-encoding.
        val imageBytes = if (rawBytes.size > 5 * 1024 * 1024) {
            compressImage(rawBytes).also {
                LogUtil.d("ChatViewModel", "Image compressed: ${rawBytes.size} -> ${it.size} bytes")
            }
        } else rawBytes

        val requestFile = imageBytes.toRequestBody("image/jpeg".toMediaType())
        val multipartPart =
            MultipartBody.Part.createFormData(
                "file",
                "images_${System.currentTimeMillis()}.jpg",
                requestFile
            )

        val response = uploadApi.uploadImage(multipartPart)
        LogUtil.d("ChatViewModel", "Upload response: code=${response.code}, message=${response.message}, data=${response.data}")

        return if (response.isSuccess) {
            UploadResult(url = response.data?.imageUrl)
        } else {
            LogUtil.e("ChatViewModel", "Upload server error: code=${response.code}, message=${response.message}")
            UploadResult(errorMessage = response.message ?: str(R.string.chat_upload_failed_status))
        }
    }

    // Lowers the JPEG quality step by step; if the image is still over 5 MB, scales it down.
    private fun compressImage(rawBytes: ByteArray): ByteArray {
        // Bytes that do not decode are returned unchanged, so the upload still sends the original.
        val bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size)
            ?: return rawBytes

        var quality = 90
        var result: ByteArray
        // Tries qualities 90, 80, …, 20 (at most eight passes) and stops early once the output is
        // at or under 5 MiB.
        do {
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            result = baos.toByteArray()
            quality -= 10
        } while (result.size > 5 * 1024 * 1024 && quality > 10)

        if (result.size > 5 * 1024 * 1024) {
            // Encoded size grows roughly with pixel area, so each side is scaled by the square
            // root of the ratio. For example, 10 MiB gives a scale of about 0.707, and 4000x3000
            // becomes 2828x2121. The result is re-encoded at quality 80 and not checked again.
            val scale = Math.sqrt(5.0 * 1024 * 1024 / result.size).toFloat()
            val scaledBitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true
            )
            val baos = ByteArrayOutputStream()
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
            result = baos.toByteArray()
            // createScaledBitmap can return the source itself when the size is unchanged.
            // Recycling it here would break the recycle below.
            if (scaledBitmap !== bitmap) {
                scaledBitmap.recycle()
            }
        }

        bitmap.recycle()
        return result
    }

    private fun updateAttachmentStatus(attachmentId: String, status: UploadStatus) {
        updateAttachment(attachmentId) { it.copy(uploadStatus = status) }
    }

    private fun updateAttachment(
        attachmentId: String,
        transform: (ChatAttachment) -> ChatAttachment
    ) {
        // update may run the transform more than once under contention. An unknown id leaves the
        // list unchanged.
        _conversationState.update { state ->
            state.copy(
                composerAttachments = state.composerAttachments.map { attachment ->
                    if (attachment.id == attachmentId) transform(attachment) else attachment
                }
            )
        }
    }

    fun onRetryUpload(attachmentId: String) {
        updateAttachment(attachmentId) {
            // Back to Pending so the queue picks it up. retryable stays false until the next
            // failure sets it.
            it.copy(uploadStatus = UploadStatus.Pending, retryable = false)
        }
        triggerUploadQueue()
    }

    fun onInfoConfirmAnimationConsumed(messageId: String) {
        // Removing an id that is not in the set is a no-op.
        _pendingInfoConfirmAnimations.update { it - messageId }
    }

}
