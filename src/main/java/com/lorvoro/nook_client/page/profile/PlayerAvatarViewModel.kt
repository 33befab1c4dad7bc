/*
 * Runs the player-avatar flow. On creation it loads the current profile image, and if the server
 * reports a generation still running, it resumes in the GENERATING step. The public callbacks move
 * the screen from PREPARE to CROP to GENERATING, and the cropped bytes are uploaded as a multipart
 * request to start a task. Completion is not pushed to this class: the caller must invoke
 * pollEmojiResult repeatedly until the generated URL is written into the profile, or the state
 * falls back to PREPARE. PlayerAvatarPrefs is written when a task is submitted and read by polling
 * to choose which branch applies.
 */
package com.lorvoro.nook_client.page.profile

import com.lorvoro.nook_client.page.online.data.model.UserProfile
import android.app.Application
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.page.online.data.requestGenUserTalentAfterProfileUpdated
import com.lorvoro.nook_client.page.online.data.api.EmojiGenerateApi
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import com.lorvoro.nook_client.page.online.data.api.TalentApi
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

private const val TAG = "PlayerAvatarViewModel"
/**
 * Returns null both for a null profile and for a blank personaImageUrl, so callers only need a
 * single null check.
 */
internal fun UserProfile?.resolvePlayerImageUrl(): String? {
    val profile = this ?: return null
    return profile.personaImageUrl?.takeIf { it.isNotBlank() }
}


class PlayerAvatarViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val profileApi = HttpRequest.create(ProfileApi::class.java)
    private val talentApi = HttpRequest.create(TalentApi::class.java)
    private val emojiApi = HttpRequest.create(EmojiGenerateApi::class.java)

    private val _uiState = MutableStateFlow(PlayerAvatarUiState())
    val uiState: StateFlow<PlayerAvatarUiState> = _uiState.asStateFlow()

    /**
     * Counts consecutive polls made while PlayerAvatarPrefs reports no pending task. Every
     * successful submit, adopted task, upload failure or timeout resets it to 0.
     */
    private var timeoutRecoveryPollCount = 0

    /**
     * Starts the restore as soon as the view model exists, so a generation begun in an earlier
     * session shows up without any user action.
     */
    init {
        loadCurrentProfileAndRestorePending()
    }

    private fun loadCurrentProfileAndRestorePending() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingProfile = true,
                    errorMessage = null
                )
            }

            // Any exception becomes a null response, which the isSuccess check below treats the
            // same as a server failure.
            val profileResponse = runCatching { profileApi.getProfile() }.getOrNull()
            val profile = profileResponse?.data
            val profileImage = profile?.resolvePlayerImageUrl()

            // On failure the step stays at its default PREPARE, and the server message is shown
            // when present, otherwise the local fallback text.
            if (profileResponse?.isSuccess != true) {
                _uiState.update {
                    it.copy(
                        isLoadingProfile = false,
                        errorMessage = profileResponse?.message ?: "加载玩家形象失败，请稍后重试"
                    )
                }
                return@launch
            }

            _uiState.update {
                it.copy(
                    isLoadingProfile = false,
                    currentImageUrl = profileImage,
                    errorMessage = null
                )
            }

            // The emoji lookup runs only after a successful profile load. A failed lookup, or a
            // null or false isGenerating, leaves the screen in PREPARE.
            val emojiResponse = runCatching { emojiApi.getEmojiInfo() }.getOrNull()
            val emojiData = emojiResponse?.data ?: return@launch
            if (emojiData.isGenerating != true) {
                return@launch
            }

            // The preview image comes from the info response when it is non-blank, otherwise from
            // the first history entry. Any history error yields null, and then the profile image
            // stays.
            val pendingImageUrl = emojiData.originalImageUrl
                ?.takeIf { it.isNotBlank() }
                ?: try {
                    emojiApi.getEmojiHistory(0, 20)
                        .data
                        ?.content
                        ?.firstOrNull()
                        ?.originalImageUrl
                } catch (e: Exception) {
                    null
                }

            _uiState.update {
                it.copy(
                    currentImageUrl = pendingImageUrl ?: profileImage,
                    step = PlayerAvatarStep.GENERATING,
                    errorMessage = null
                )
            }
        }
    }

    /**
     * A new selection replaces any earlier bytes and clears the error message, so a retry starts
     * clean.
     */
    fun onImageSelectedForCrop(bytes: ByteArray) {
        _uiState.update {
            it.copy(
                step = PlayerAvatarStep.CROP,
                sourceImageBytes = bytes,
                errorMessage = null
            )
        }
    }

    fun onImageCropped(bytes: ByteArray) {
        _uiState.update {
            it.copy(
                step = PlayerAvatarStep.GENERATING,
                sourceImageBytes = bytes,
                errorMessage = null
            )
        }
        // Upload begins right away. The step is already GENERATING, so the UI switches before the
        // network call returns.
        startGenerateInternal(bytes)
    }

    fun backToPrepare() {
        _uiState.update {
            it.copy(
                step = PlayerAvatarStep.PREPARE,
                sourceImageBytes = null,
                errorMessage = null
            )
        }
    }

    /**
     * The step stays GENERATING on success and on timeout. Only a definite failure here returns
     * the screen to PREPARE; everything else is settled by pollEmojiResult.
     */
    private fun startGenerateInternal(bytes: ByteArray) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    step = PlayerAvatarStep.GENERATING,
                    errorMessage = null
                )
            }

            val part = buildMultipart(bytes)
            var generateThrowable: Throwable? = null
            // The throwable is kept outside runCatching so the timeout check below can inspect it
            // after getOrNull has discarded it.
            val response = runCatching { emojiApi.generateEmoji(part) }
                .onFailure {
                    generateThrowable = it
                    Log.e("PlayerAvatarViewModel", "generateEmoji failed", it)
                }
                .getOrNull()
            val body = response?.data

            val taskId = body?.taskId
            val original = body?.originalImageUrl
            val context = getApplication<Application>()

            // Success requires code 200 and a non-blank taskId. A 200 response with a blank taskId
            // falls through to the failure branch.
            if (response?.code == 200 && !taskId.isNullOrBlank()) {
                // Recording the task makes later polls take the pending branch, which waits for
                // isGenerating to become false.
                PlayerAvatarPrefs.setPendingTask(context, taskId, original)
                timeoutRecoveryPollCount = 0
                _uiState.update {
                    it.copy(
                        currentImageUrl = original ?: it.currentImageUrl,
                        sourceImageBytes = null,
                        errorMessage = null
                    )
                }
                return@launch
            }

            // A timeout may mean the server accepted the upload anyway. The pending task is
            // cleared and the step left at GENERATING, so pollEmojiResult's no-pending branch can
            // adopt a task the server reports, or give up after 20 polls.
            if (generateThrowable.isUploadTimeout()) {
                PlayerAvatarPrefs.clearPendingTask(context)
                timeoutRecoveryPollCount = 0
                _uiState.update { it.copy(errorMessage = null) }
                return@launch
            }

            // The message is taken from body.message if non-blank, else response.message, else the
            // local fallback. The same text goes to both the toast and errorMessage.
            val message = body?.message?.takeIf { it.isNotBlank() }
                ?: response?.message?.takeIf { it.isNotBlank() }
                ?: "图片上传失败，请重试"

            PlayerAvatarPrefs.clearPendingTask(context)
            timeoutRecoveryPollCount = 0
            ToastUtils.showShort(message)
            _uiState.update {
                it.copy(
                    step = PlayerAvatarStep.PREPARE,
                    sourceImageBytes = null,
                    errorMessage = message
                )
            }
        }
    }

    /**
     * Returns false for null. Any InterruptedIOException counts, which includes
     * SocketTimeoutException, as does any message containing "timeout" in any letter case.
     */
    private fun Throwable?.isUploadTimeout(): Boolean {
        if (this == null) return false
        return this is SocketTimeoutException ||
            this is InterruptedIOException ||
            message?.contains("timeout", ignoreCase = true) == true
    }

    /**
     * Each call makes exactly one getEmojiInfo request. The 20-attempt limit counts calls, so the
     * real time limit depends on how often the caller polls. An unsuccessful or empty response
     * changes nothing.
     */
    fun pollEmojiResult() {
        viewModelScope.launch {
            val context = getApplication<Application>()
            val response = runCatching { emojiApi.getEmojiInfo() }.getOrNull()
            if (response?.isSuccess != true) return@launch

            val data = response.data ?: return@launch
            val hasPending = PlayerAvatarPrefs.hasPendingTask(context)

            if (!hasPending) {
                // This recovers from an upload timeout: if the server reports a running task with
                // an id, that task is adopted as pending, just as a normal submit would record it.
                if (data.isGenerating == true && !data.taskId.isNullOrBlank()) {
                    PlayerAvatarPrefs.setPendingTask(
                        context,
                        data.taskId,
                        data.originalImageUrl
                    )
                    timeoutRecoveryPollCount = 0
                    _uiState.update {
                        it.copy(
                            currentImageUrl = data.originalImageUrl ?: it.currentImageUrl,
                            sourceImageBytes = null,
                            errorMessage = null
                        )
                    }
                    return@launch
                }

                timeoutRecoveryPollCount += 1
                // For example, after a timeout, twenty polls in a row without a reported task make
                // the twentieth call reset the counter and return to PREPARE. sourceImageBytes is
                // not cleared here.
                if (timeoutRecoveryPollCount >= 20) {
                    timeoutRecoveryPollCount = 0
                    val timeoutMessage = "提交可能失败，请返回重试"
                    ToastUtils.showShort(timeoutMessage)
                    _uiState.update {
                        it.copy(
                            step = PlayerAvatarStep.PREPARE,
                            errorMessage = timeoutMessage
                        )
                    }
                }
                return@launch
            }

            // Returns while isGenerating is true or null. Only an explicit false is treated as
            // finished.
            if (data.isGenerating != false) return@launch

            val generatedUrl = data.generatedImageUrl
            if (generatedUrl.isNullOrBlank()) {
                // A finished task with no generated URL counts as a failure. errorMessage becomes
                // failureReason, which may be null even though the toast falls back to its own
                // text.
                PlayerAvatarPrefs.clearPendingTask(context)
                ToastUtils.showShort(data.failureReason ?: "生成失败，请重试")
                _uiState.update {
                    it.copy(
                        step = PlayerAvatarStep.PREPARE,
                        errorMessage = data.failureReason
                    )
                }
                return@launch
            }

            // If the profile update fails, the pending task is kept, so the next poll finds the
            // same finished result and retries the update.
            val updated = updatePersonaImage(generatedUrl)
            if (updated) {
                PlayerAvatarPrefs.clearPendingTask(context)
                _uiState.update {
                    it.copy(
                        currentImageUrl = generatedUrl,
                        errorMessage = null,
                        isCompleted = true
                    )
                }
            } else {
                ToastUtils.showShort("更新玩家形象失败，请稍后重试")
            }
        }
    }

    private fun buildMultipart(bytes: ByteArray): MultipartBody.Part {
        // The part is always declared image/jpeg, whatever format the bytes are. The timestamp in
        // the file name keeps successive uploads distinct.
        val requestBody = bytes.toRequestBody("image/jpeg".toMediaType())
        val fileName = "player_avatar_${System.currentTimeMillis()}.jpg"
        return MultipartBody.Part.createFormData("image", fileName, requestBody)
    }

    fun saveCurrentImageToGallery() {
        // The URL is read when the method is called, so a later state change does not affect a
        // save already in progress.
        val url = _uiState.value.currentImageUrl
        if (url.isNullOrBlank()) {
            ToastUtils.showShort("暂无图片可保存")
            return
        }

        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    URL(url).openStream().use { input ->
                        val bytes = input.readBytes()
                        // If the bytes cannot be decoded, the whole save returns false before any
                        // MediaStore row is created.
                        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            ?: return@withContext false

                        val context = getApplication<Application>()
                        val displayName = "nook_avatar_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                            .format(System.currentTimeMillis()) + ".jpg"
                        val contentValues = ContentValues().apply {
                            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                            // RELATIVE_PATH exists only from Android Q, so older versions save to
                            // the default images location.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Nook")
                            }
                        }
                        val resolver = context.contentResolver
                        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                            ?: return@withContext false

                        // A null output stream makes the comparison false, and so does a compress
                        // call that returns false. Both count as a failed write.
                        val written = runCatching {
                            resolver.openOutputStream(uri)?.use { out ->
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
                            } == true
                        }.getOrElse {
                            Log.e("PlayerAvatarViewModel", "write to gallery failed", it)
                            false
                        }
                        if (!written) {
                            // Removes the row inserted above, so a failed write leaves no empty
                            // gallery entry.
                            resolver.delete(uri, null, null)
                        }
                        written
                    }
                }.getOrElse {
                    Log.e("PlayerAvatarViewModel", "saveCurrentImageToGallery failed", it)
                    false
                }
            }

            if (ok) {
                ToastUtils.showShort("已保存到相册")
            } else {
                ToastUtils.showShort("保存失败，请稍后重试")
            }
        }
    }

    /**
     * Returns true only when updateProfile succeeds. After that it refreshes the session, sends
     * the update notification and requests talent generation, even if the response data is null.
     */
    private suspend fun updatePersonaImage(url: String): Boolean {
        val response = runCatching {
            profileApi.updateProfile(
                mapOf(
                    "personaImageUrl" to url
                )
            )
        }.getOrNull()

        if (response?.isSuccess != true) {
            Log.e(
                "PlayerAvatarViewModel",
                "updateProfile failed, code=${response?.code}, msg=${response?.message}"
            )
            return false
        }

        val profile = response.data
        val context = getApplication<Application>()
        // The session avatar is chosen in order: the server's non-blank personaImageUrl, then the
        // URL just sent, then avatarUrl. For example, a blank server value yields the generated
        // URL.
        val displayAvatar = profile?.personaImageUrl?.takeIf { it.isNotBlank() }
            ?: url.takeIf { it.isNotBlank() }
            ?: profile?.avatarUrl?.takeIf { it.isNotBlank() }

        UserSessionManager.updateUserInfo(
            context,
            profile?.nickname,
            displayAvatar,
            profile?.nookNumber
        )
        UserSessionManager.notifyPersonaImageUpdated()

        requestGenUserTalentAfterProfileUpdated(
            talentApi,
            profile
        )

        return true
    }
}
