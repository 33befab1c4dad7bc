/*
 * Drives a task's detail screen: it loads one task, tracks the favorite flag, completes or
 * abandons the task, and edits a written feeling with attached images. All screen state lives in
 * one TaskDetailUiState held in a StateFlow and changed only through copy-based updates. One-time
 * outcomes go out through SharedFlows, and the submit step also reports through callbacks.
 * Completing, abandoning and submitting each end by calling loadDetail again, so the screen
 * re-reads the server's version. Feeling images move from Pending to Uploading to Success or
 * Failed in a single background loop, and submitting is allowed only once none are still Pending
 * or Uploading.
 */
package com.lorvoro.nook_client.page.home.taskdetail

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lorvoro.nook_client.page.home.task.TaskRewardTagUi
import com.lorvoro.nook_client.page.online.data.model.TaskRewardItem
import java.lang.reflect.Type
import java.util.Locale
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.service.ImageUploadApi
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.page.home.task.TaskListRefreshRequest
import com.lorvoro.nook_client.page.online.OnlineTaskItem
import com.lorvoro.nook_client.page.online.data.api.CompleteTaskRequest
import com.lorvoro.nook_client.page.online.data.api.UpdateTaskCommentRequest
import com.lorvoro.nook_client.page.online.data.api.UserTaskPersonalApi
import com.lorvoro.nook_client.tracking.TaskTrackingHelper
import com.lorvoro.nook_client.tracking.parseTaskDate
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** 图片大小上限（2MB） */
private const val MAX_IMAGE_SIZE = 2 * 1024 * 1024
private const val TAG = "TaskDetailViewModel"

/**
 * A TypeToken is needed so Gson keeps the List<TaskRewardItem> element type, which erasure would
 * otherwise drop.
 */
private val taskRewardGson = Gson()
private val taskRewardListType: Type = object : TypeToken<List<TaskRewardItem>>() {}.type

/**
 * Input is trimmed and lowercased with Locale.ROOT, so " GROW_Sport " matches "grow_sport". Any
 * other type gives null, and that item gets no growth tag.
 */
private fun growDimensionLabelOrNull(rawType: String): String? {
    val normalized = rawType.trim().lowercase(Locale.ROOT)
    return when (normalized) {
        "grow_diet" -> "饮食"
        "grow_sport" -> "运动"
        "grow_emotion" -> "感情"
        "grow_art" -> "艺术"
        "grow_wealth" -> "财富"
        "grow_social" -> "社交"
        else -> null
    }
}

/**
 * 解析 taskReward JSON。
 *
 * - 能量标签为各项 amount 之和，展示为「能量+total」。
 * - 成长维度（grow_*）中 amount 大于 0 的项各自生成标签。
 * - 解析失败或总和不大于 0 时返回空列表。
 */
fun parseTaskRewardTags(taskReward: String?): List<TaskRewardTagUi> {
    // Null, empty or whitespace-only input returns an empty list before Gson is called.
    if (taskReward.isNullOrBlank()) return emptyList()
    return runCatching {
        // Gson returns null for the JSON literal null. Because runCatching is inline, the return
        // here leaves parseTaskRewardTags itself, not just the lambda.
        val list: List<TaskRewardItem> = taskRewardGson.fromJson(taskReward, taskRewardListType)
            ?: return emptyList()
        // Every item counts toward the total, including types that are not grow_*. For amounts
        // grow_sport 3, grow_art 0 and another type 5, the total is 8, so the tags are energy 8
        // and sport 3. grow_art is dropped because its amount is 0.
        val total = list.sumOf { it.amount.toInt() }
        // When the total is zero or less, no tags are returned at all, even if some grow item is
        // positive.
        if (total <= 0) return emptyList()
        val energyTag =
            TaskRewardTagUi(type = "energy", amount = total, label = "能量+$total")
        // Two items of the same grow type give two separate tags. They are not merged.
        val grows = list.mapNotNull { item ->
            val label = growDimensionLabelOrNull(item.type) ?: return@mapNotNull null
            if (item.amount.toInt() <= 0) return@mapNotNull null
            TaskRewardTagUi(
                type = item.type.trim().lowercase(Locale.ROOT),
                amount = item.amount.toInt(),
                label = "$label+${item.amount.toInt()}",
            )
        }
        // The energy tag always comes first. Malformed JSON or any exception thrown in the block
        // falls through to getOrElse and yields an empty list.
        listOf(energyTag) + grows
    }.getOrElse { emptyList() }
}

/**
 * Both API clients are built once per ViewModel. Every coroutine runs in viewModelScope, so it is
 * cancelled when the ViewModel is cleared.
 */
class TaskDetailViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application.applicationContext
    private val userTaskApi = HttpRequest.create(UserTaskPersonalApi::class.java)
    private val imageUploadApi = HttpRequest.create(ImageUploadApi::class.java)
    private val _uiState = MutableStateFlow(TaskDetailUiState())
    val uiState: StateFlow<TaskDetailUiState> = _uiState.asStateFlow()
    /**
     * Held around each upload in the upload loop, so at most one image upload body runs at a time.
     */
    private val uploadMutex = Mutex()
    /**
     * Handle of the current upload loop. While it is active, triggerWriteFeelingUpload starts no
     * second loop.
     */
    private var uploadJob: Job? = null

    /**
     * These flows have no replay. An event emitted while nothing is collecting is dropped, not
     * kept for a later collector.
     */
    private val _favoriteEvent = MutableSharedFlow<FavoriteEvent>()
    val favoriteEvent = _favoriteEvent.asSharedFlow()
    private val _completeSuccessEvent = MutableSharedFlow<Unit>()
    val completeSuccessEvent = _completeSuccessEvent.asSharedFlow()
    private val _abandonSuccessEvent = MutableSharedFlow<Unit>()
    val abandonSuccessEvent = _abandonSuccessEvent.asSharedFlow()
    private val _abandonFailureEvent = MutableSharedFlow<Unit>()
    val abandonFailureEvent = _abandonFailureEvent.asSharedFlow()

    fun loadDetail(taskId: String, fallback: OnlineTaskItem?) {
        // A task id that is not numeric, such as "abc" or "", sends no request. The screen shows
        // only the fallback and ends with loading off.
        val id = taskId.toLongOrNull() ?: run {
            _uiState.update {
                it.copy(detail = null, fallbackTask = fallback, loading = false)
            }
            return
        }
        // detail is cleared before the request, so the fallback is what is shown while the request
        // is in flight.
        _uiState.update {
            it.copy(detail = null, fallbackTask = fallback, loading = true)
        }
        // Earlier loads are not cancelled. If two loads overlap, whichever finishes last writes
        // the state.
        viewModelScope.launch {
            // A thrown exception and a missing data field are both treated as "no detail". In that
            // case tags become empty, favorited becomes false, and the fallback stays.
            val detailResp = runCatching { userTaskApi.getTaskDetail(id) }.getOrNull()
            val data = detailResp?.data
            val tags = data?.let { parseTaskRewardTags(it.taskReward) } ?: emptyList()
            val favorited = data?.isFavorited ?: false
            _uiState.update {
                it.copy(
                    detail = data,
                    rewardTags = tags,
                    fallbackTask = if (data != null) null else fallback,
                    loading = false,
                    isFavorited = favorited,
                )
            }
        }
    }

    fun toggleFavorite(taskId: Long) {
        viewModelScope.launch {
            // The flag is read once at the start. It decides both which request is sent and the
            // value stored when that request succeeds.
            val currentFavorited = _uiState.value.isFavorited
            // The token is only used to log whether one exists. It is not passed to either
            // request.
            val token = UserSessionManager.getToken(app)
            LogUtil.d(
                "TaskDetailViewModel",
                "toggleFavorite start taskId=$taskId hasToken=${!token.isNullOrBlank()} currentFavorited=$currentFavorited"
            )
            val result = runCatching {
                if (currentFavorited) {
                    userTaskApi.deleteFavorite(taskId)
                } else {
                    userTaskApi.addFavorite(taskId, emptyMap())
                }
            }
            result.onSuccess { resp ->
                LogUtil.d(
                    "TaskDetailViewModel",
                    "toggleFavorite response taskId=$taskId code=${resp.code} message=${resp.message.orEmpty()}"
                )
                if (resp.isSuccess) {
                    // Stores the result of the request that was sent, the opposite of
                    // currentFavorited, so the event matches the stored flag.
                    val nextValue = !currentFavorited
                    _uiState.update { s -> s.copy(isFavorited = nextValue) }
                    _favoriteEvent.emit(FavoriteEvent(true, nextValue))
                } else {
                    // A blank or missing server message is replaced with a text that includes the
                    // response code.
                    val errMsg = resp.message?.takeIf { msg -> msg.isNotBlank() } ?: "收藏失败(code=${resp.code})"
                    LogUtil.w(
                        "TaskDetailViewModel",
                        "toggleFavorite business failed taskId=$taskId message=$errMsg"
                    )
                    // Failure events carry the unchanged stored flag, so the UI can go back to the
                    // state the server still has.
                    _favoriteEvent.emit(FavoriteEvent(false, _uiState.value.isFavorited, errMsg))
                }
            }.onFailure { throwable ->
                LogUtil.e(
                    "TaskDetailViewModel",
                    "toggleFavorite exception taskId=$taskId hasToken=${!token.isNullOrBlank()}",
                    throwable
                )
                val errMsg = throwable.message?.takeIf { it.isNotBlank() } ?: "收藏请求异常"
                _favoriteEvent.emit(FavoriteEvent(false, _uiState.value.isFavorited, errMsg))
            }
        }
    }

    fun completeTask(taskId: Long) {
        viewModelScope.launch {
            // The busy flag is cleared right after the request, before the result is checked. A
            // failed completion therefore only stops the spinner and emits nothing.
            _uiState.update { it.copy(completingTask = true) }
            val resp = runCatching {
                userTaskApi.completeTask(
                    CompleteTaskRequest(id = taskId, status = 2, taskComment = "")
                )
            }.getOrNull()
            _uiState.update { it.copy(completingTask = false) }
            if (resp?.isSuccess == true) {
                // Tracking reads the detail loaded before completion, because the reload starts
                // later.
                val task = _uiState.value.detail
                val fallback = _uiState.value.fallbackTask
                val taskDate = parseTaskDate(task?.taskDate)
                // If a task is dated yesterday, the previous-task event is sent with that date. A
                // task dated today or later, or one whose date does not parse, goes to
                // trackCompletion instead.
                if (taskDate != null && taskDate.isBefore(LocalDate.now())) {
                    TaskTrackingHelper.trackCompletePreviousTask(
                        detail = task,
                        fallback = fallback,
                        targetDate = taskDate
                    )
                } else {
                    TaskTrackingHelper.trackCompletion(task, fallback)
                }
                _completeSuccessEvent.emit(Unit)
                TaskListRefreshRequest.pendingRefresh = true
                // Read before loadDetail, because loadDetail sets detail to null at once. Reading
                // afterwards would always give "30min". A blank estimatedDuration also gives
                // "30min".
                val duration = _uiState.value.detail?.estimatedDuration?.takeIf { it.isNotBlank() } ?: "30min"
                loadDetail(taskId.toString(), _uiState.value.fallbackTask)
                // The dialog opens as soon as the reload is started, without waiting for it to
                // finish.
                _uiState.update { it.copy(showCompletionDialog = true, completionDuration = duration) }
            }
        }
    }

    fun dismissCompletionDialog() {
        _uiState.update { it.copy(showCompletionDialog = false, completionDuration = null) }
    }

    fun openAbandonDialog() {
        _uiState.update { it.copy(showAbandonDialog = true) }
    }

    fun dismissAbandonDialog() {
        _uiState.update { it.copy(showAbandonDialog = false) }
    }

    /**
     * Has the same request shape as completeTask, but the reason is sent as the comment.
     */
    fun abandonTask(taskId: Long, reason: String = "") {
        viewModelScope.launch {
            _uiState.update { it.copy(abandoningTask = true) }
            val resp = runCatching {
                userTaskApi.completeTask(
                    CompleteTaskRequest(id = taskId, status = 4, taskComment = reason)
                )
            }.getOrNull()
            _uiState.update { it.copy(abandoningTask = false) }
            if (resp?.isSuccess == true) {
                val task = _uiState.value.detail
                val fallback = _uiState.value.fallbackTask
                // Falls back to the fallback's taskId when there is no detail. The value can still
                // be null if neither exists.
                val trackTaskId = task?.id?.toString() ?: fallback?.taskId
                // The first non-blank value among detail title, detail description and fallback
                // title wins. After that comes the fallback description, which is used even if
                // blank, and only then the fixed placeholder.
                val trackTitle = task?.taskTitle?.takeIf { it.isNotBlank() }
                    ?: task?.taskDesc?.takeIf { it.isNotBlank() }
                    ?: fallback?.taskTitle?.takeIf { it.isNotBlank() }
                    ?: fallback?.taskDesc
                    ?: "未知任务"
                TaskTrackingHelper.trackAbandonTask(
                    taskId = trackTaskId,
                    taskTitle = trackTitle,
                    taskDate = task?.taskDate,
                    createdAt = task?.createdAt,
                    reason = reason
                )
                // The dialog closes only on success. On failure it stays open and only the failure
                // event is sent.
                _uiState.update { it.copy(showAbandonDialog = false) }
                TaskListRefreshRequest.pendingRefresh = true
                loadDetail(taskId.toString(), _uiState.value.fallbackTask)
                // The success event is emitted after the reload has been started.
                _abandonSuccessEvent.emit(Unit)
            } else {
                _abandonFailureEvent.emit(Unit)
            }
        }
    }

    fun openWriteFeelingDialog() {
        // The draft starts from the comment already saved on the detail. Images always start
        // empty, so previously saved images are not shown in the draft.
        _uiState.update { s ->
            s.copy(
                showWriteFeelingDialog = true,
                writeFeelingComment = s.detail?.taskComment ?: "",
                writeFeelingImages = emptyList()
            )
        }
    }

    fun closeWriteFeelingDialog() {
        // The running upload loop is not cancelled here. With the list emptied it finds no Pending
        // item and stops. An upload already in flight finishes, but its status update matches no
        // id and changes nothing.
        _uiState.update { s ->
            s.copy(
                showWriteFeelingDialog = false,
                writeFeelingComment = "",
                writeFeelingImages = emptyList(),
                writeFeelingSubmitting = false
            )
        }
    }

    fun setWriteFeelingComment(text: String) {
        _uiState.update { it.copy(writeFeelingComment = text) }
    }

    fun addWriteFeelingImages(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // All items from one call share the same timestamp, so their ids differ only by the uri
        // hash.
        val newItems = uris.map { uri ->
            FeelingImageItem(
                id = "feeling_${System.currentTimeMillis()}_${uri.hashCode()}",
                uri = uri,
                uploadStatus = FeelingImageUploadStatus.Pending
            )
        }
        _uiState.update { s ->
            s.copy(writeFeelingImages = s.writeFeelingImages + newItems)
        }
        // If a loop is already running, it still picks up these items, because it re-reads the
        // state on every pass.
        triggerWriteFeelingUpload()
    }

    fun removeWriteFeelingImage(id: String) {
        // If an image is removed while it uploads, the upload still finishes, but its later status
        // update finds no item and does nothing.
        _uiState.update { s ->
            s.copy(writeFeelingImages = s.writeFeelingImages.filter { it.id != id })
        }
    }

    private fun triggerWriteFeelingUpload() {
        if (uploadJob?.isActive == true) return
        uploadJob = viewModelScope.launch {
            // Upload pending images one at a time until none are left
            while (true) {
                // The first Pending item in list order is taken each time. Failed items are never
                // picked again, so a failed upload is not retried.
                val pending = _uiState.value.writeFeelingImages.find {
                    it.uploadStatus == FeelingImageUploadStatus.Pending
                } ?: break
                // Marking the item Uploading first stops the next pass from finding it again. It
                // also makes canSubmitWriteFeeling report that an upload is busy.
                updateWriteFeelingImageStatus(pending.id, FeelingImageUploadStatus.Uploading)
                try {
                    uploadMutex.withLock {
                        val url = uploadSingleFeelingImage(pending)
                        if (url != null) {
                            // A null URL and an exception both end as Failed.
                            updateWriteFeelingImage(pending.id) { item ->
                                item.copy(uploadStatus = FeelingImageUploadStatus.Success, remoteUrl = url)
                            }
                        } else {
                            updateWriteFeelingImageStatus(pending.id, FeelingImageUploadStatus.Failed)
                        }
                    }
                } catch (e: Exception) {
                    updateWriteFeelingImageStatus(pending.id, FeelingImageUploadStatus.Failed)
                }
            }
        }
    }

    /**
     * Any item whose id is not in the list is left unchanged, and an unknown id is a no-op.
     */
    private fun updateWriteFeelingImageStatus(id: String, status: FeelingImageUploadStatus) {
        _uiState.update { s ->
            s.copy(writeFeelingImages = s.writeFeelingImages.map { item ->
                if (item.id == id) item.copy(uploadStatus = status) else item
            })
        }
    }

    private fun updateWriteFeelingImage(id: String, transform: (FeelingImageItem) -> FeelingImageItem) {
        _uiState.update { s ->
            s.copy(writeFeelingImages = s.writeFeelingImages.map { item ->
                if (item.id == id) transform(item) else item
            })
        }
    }

    private suspend fun uploadSingleFeelingImage(item: FeelingImageItem): String? {
        val contentResolver = app.contentResolver
        val compressed = withContext(Dispatchers.IO) {
            // If the stream cannot be opened, the result is null, and the caller marks the image
            // Failed.
            val inputStream = contentResolver.openInputStream(item.uri) ?: return@withContext null
            val rawBytes = inputStream.use { it.readBytes() }
            // Only inputs larger than 2,097,152 bytes are recompressed. Smaller files are sent
            // unchanged.
            if (rawBytes.size > 2 * 1024 * 1024) {
                compressImage(rawBytes)
            } else rawBytes
        } ?: return null
        val ts = System.currentTimeMillis()
        val fileName = "feeling_$ts.jpg"
        val requestBody = compressed.toRequestBody("image/jpeg".toMediaType())
        val part = MultipartBody.Part.createFormData("file", fileName, requestBody)
        val resp = imageUploadApi.uploadImage(part)
        // A successful response without an imageUrl still returns null, so the image counts as
        // failed.
        return if (resp.isSuccess) resp.data?.imageUrl else null
    }

    private fun compressImage(rawBytes: ByteArray): ByteArray {
        val maxBytes = 2 * 1024 * 1024
        // If the bytes cannot be decoded as a bitmap, they are returned unchanged, even when they
        // are over the limit.
        val bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size)
            ?: return rawBytes
        var quality = 90
        var result: ByteArray
        // Quality goes 90, 80, … 20. The loop stops at the first result within the limit, or after
        // the attempt at 20, which is eight tries at most.
        do {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            result = out.toByteArray()
            quality -= 10
        } while (result.size > maxBytes && quality > 10)
        if (result.size > maxBytes) {
            // The side is scaled by the square root of the size ratio. For a 4 MB result against
            // the 2 MB limit, the scale is √0.5 ≈ 0.707, so 4000×3000 becomes 2828×2121, about
            // half the pixels. The scaled image is then encoded once at quality 80 with no further
            // check.
            val scale = kotlin.math.sqrt(maxBytes.toDouble() / result.size).toFloat()
            val newW = (bitmap.width * scale).toInt().coerceAtLeast(1)
            val newH = (bitmap.height * scale).toInt().coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(bitmap, newW, newH, true)
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
            result = out.toByteArray()
            // createScaledBitmap can return the same bitmap when the size is unchanged. This check
            // keeps that bitmap from being recycled twice.
            if (scaled != bitmap) scaled.recycle()
        }
        bitmap.recycle()
        return result
    }

    /**
     * Needs non-blank text or at least one uploaded image, and no image still Pending or
     * Uploading. Failed images do not block submitting.
     */
    fun canSubmitWriteFeeling(): Boolean {
        val s = _uiState.value
        val hasContent = s.writeFeelingComment.isNotBlank() ||
            s.writeFeelingImages.any { it.uploadStatus == FeelingImageUploadStatus.Success }
        val hasUploading = s.writeFeelingImages.any {
            it.uploadStatus == FeelingImageUploadStatus.Pending || it.uploadStatus == FeelingImageUploadStatus.Uploading
        }
        return hasContent && !hasUploading
    }

    fun submitWriteFeeling(onSuccess: () -> Unit, onFailure: (String?) -> Unit) {
        val s = _uiState.value
        // With no loaded detail, for example on a fallback-only screen, onFailure is called and
        // nothing is sent.
        val taskId = s.detail?.id ?: run {
            onFailure("任务信息不存在")
            return
        }
        // When the draft cannot be submitted, the call returns without calling either callback.
        if (!canSubmitWriteFeeling()) return
        // The request is built from this snapshot. Edits made while the request is running are not
        // sent.
        val comment = s.writeFeelingComment.trim()
        // URLs of uploaded images are joined with commas, for example "a,b". With no images, an
        // empty string is sent.
        val imageUrls = s.writeFeelingImages
            .filter { it.uploadStatus == FeelingImageUploadStatus.Success && it.remoteUrl != null }
            .mapNotNull { it.remoteUrl }
        val imageUrl = imageUrls.joinToString(",")
        // Set before the coroutine starts, so the UI sees the busy state at once.
        _uiState.update { it.copy(writeFeelingSubmitting = true) }
        viewModelScope.launch {
            LogUtil.d("TaskDetailViewModel", "submitWriteFeeling start taskId=$taskId hasComment=${comment.isNotBlank()} imageCount=${imageUrls.size}")
            val resp = runCatching {
                userTaskApi.updateTaskComment(
                    id = taskId,
                    request = UpdateTaskCommentRequest(
                        taskComment = comment,
                        taskCommentImg = imageUrl
                    )
                )
            }.getOrNull()
            _uiState.update { it.copy(writeFeelingSubmitting = false) }
            if (resp?.isSuccess == true) {
                closeWriteFeelingDialog()
                // The reload uses the fallback from the snapshot taken at submit time.
                loadDetail(taskId.toString(), s.fallbackTask)
                onSuccess()
            } else {
                // The message is null when the request threw an exception or returned no response.
                onFailure(resp?.message)
            }
        }
    }
}
