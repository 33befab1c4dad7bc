/*
 * Runs a two-step report flow: first the user picks a reason, then fills in a description and
 * attaches up to four screenshots. Compose state held in ComposeContent chooses which screen shows
 * and carries the chosen reason, the text and the image URIs between the two steps. On submit,
 * each screenshot is read into a multipart part off the main thread, then the reason strings, the
 * optional description and the images go out through ReportApi, and the activity finishes on
 * success. Every image pick goes through one GetContent launcher, whose result is passed to the
 * callback stored most recently.
 */
package com.lorvoro.nook_client.report

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.report.data.ReportApi
import com.lorvoro.nook_client.report.data.ReportReasonItem
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 举报页 Activity，承载两个 Compose 屏幕的切换。
 */
class ReportActivity : BaseActivity() {

    /**
     * Registered as a field initializer, so it exists before the activity starts. Each result is
     * forwarded to pendingImagePickerCallback and is dropped if no callback is set.
     */
    private val imagePickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        pendingImagePickerCallback?.invoke(uri)
    }

    /**
     * Assigned by onPickScreenshot just before each launch and never cleared, so a result always
     * reaches the latest stored callback.
     */
    private var pendingImagePickerCallback: ((android.net.Uri?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, with a transparent status bar (color 0) and dark
        // status icons.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = 0
        window.navigationBarColor = ColorPalette.windowNavBarLight.toArgb()
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
    }

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        val coroutineScope = rememberCoroutineScope()

        // 0: 选择举报原因, 1: 填写详情
        var currentStep by remember { mutableStateOf(0) }
        var selectedReason by remember { mutableStateOf<ReportReasonItem?>(null) }
        var description by remember { mutableStateOf("") }
        val screenshotUris = remember { mutableStateListOf<android.net.Uri>() }
        var isSubmitting by remember { mutableStateOf(false) }

        fun submitReport() {
            // A logged-out user is sent to the login route and nothing is submitted. The
            // isSubmitting flag blocks a second concurrent submit and is reset in finally, whether
            // the request succeeds or fails.
            if (!UserSessionManager.isLoggedIn(context)) {
                ARouter.getInstance().build("/app/login").navigation(context)
                return
            }
            if (isSubmitting) return
            isSubmitting = true
            coroutineScope.launch {
                try {
                    // Only step 1 calls this, and that step already passes
                    // checkNotNull(selectedReason), so the assertion holds there.
                    val reason = selectedReason!!
                    val textMediaType = "text/plain".toMediaType()

                    // Report type and reason are sent as resource strings resolved in the device
                    // locale, so the values sent vary with language.
                    val reportType = context.getString(reason.titleRes)
                    val reasonText = context.getString(reason.descriptionRes)
                    val parts = mutableListOf<MultipartBody.Part>()
                    // toList() snapshots the URIs before they are read on the IO dispatcher. A
                    // read that throws or yields a null stream skips only that image, so three
                    // picks with one unreadable upload two parts.
                    withContext(Dispatchers.IO) { screenshotUris.toList().forEach { uri ->
                        // 单张截图读取失败时跳过该图片
                        val part = try {
                            context.contentResolver.openInputStream(uri)
                                ?.use { inputStream -> inputStream.readBytes() }
                                ?.let { bytes ->
                                    val fileName = "screenshot_${System.currentTimeMillis()}.jpg"
                                    val body = bytes.toRequestBody("image/*".toMediaType())
                                    MultipartBody.Part.createFormData(
                                        "screenshots",
                                        fileName,
                                        body
                                    )
                                }
                        } catch (_: Exception) {
                            null
                        }
                        if (part != null) parts.add(part)
                    } }

                    val res = withContext(Dispatchers.IO) {
                        // Both contentId and targetUserId are null. A blank description is omitted
                        // entirely rather than sent as empty text.
                        HttpRequest.create(ReportApi::class.java).submitReport(
                            reportType = reportType.toRequestBody(textMediaType),
                            reason = reasonText.toRequestBody(textMediaType),
                            contentId = null,
                            targetUserId = null,
                            contentDescription = description.takeIf { it.isNotBlank() }
                                ?.toRequestBody(textMediaType),
                            screenshots = parts
                        )
                    }
                    if (res.isSuccess) {
                        ToastUtils.showShort(context.getString(R.string.report_submit_success))
                        finish()
                    } else {
                        // The server's message is preferred; a null or blank message falls back to
                        // the generic failure string.
                        val msg = res.message?.takeIf { it.isNotBlank() }
                            ?: context.getString(R.string.report_submit_failed)
                        ToastUtils.showShort(msg)
                    }
                } catch (_: Exception) {
                    // Any thrown exception, including a network error, shows the generic failure
                    // toast and the page stays open.
                    ToastUtils.showShort(context.getString(R.string.report_submit_failed))
                } finally {
                    isSubmitting = false
                }
            }
        }

        when (currentStep) {
            0 -> {
                // Going forward clears the description and screenshots, so each visit to the
                // details step starts empty.
                ReportSelectScreen(
                    onBack = { finish() },
                    onNext = {
                        currentStep = 1
                        description = ""
                        screenshotUris.clear()
                    },
                    selectedItem = selectedReason,
                    onSelectItem = { selectedReason = it }
                )
            }

            1 -> {
                // Going back clears the same state, but selectedReason stays set, so the previous
                // choice remains highlighted. Picks beyond four are silently ignored, a cancelled
                // pick (null URI) adds nothing, and removal ignores any index out of range.
                ReportDetailScreen(
                    onBack = {
                        currentStep = 0
                        description = ""
                        screenshotUris.clear()
                    },
                    onSubmit = { submitReport() },
                    selectedReason = checkNotNull(selectedReason),
                    description = description,
                    onDescriptionChange = { description = it },
                    screenshotUris = screenshotUris,
                    onPickScreenshot = {
                        pendingImagePickerCallback = { uri ->
                            uri?.let { if (screenshotUris.size < 4) screenshotUris.add(it) }
                        }
                        imagePickerLauncher.launch("image/*")
                    },
                    onRemoveScreenshot = { index ->
                        if (index in screenshotUris.indices) screenshotUris.removeAt(index)
                    },
                    isSubmitting = isSubmitting
                )
            }
        }
    }
}
