/*
 * Runs a three-step player avatar flow, and the step shown always follows the view model's ui
 * state: PREPARE shows the picker, CROP hands the picked image to uCrop, and GENERATING shows
 * progress and starts polling. A picked image is decoded, encoded as JPEG bytes and passed to the
 * view model, which keeps those bytes in state for the crop step. The crop step writes the bytes
 * to cache files and opens the cropper through a launcher registered when the activity is built.
 * The cropped file is read back on the IO dispatcher and handed to the view model, while error and
 * cancel results call backToPrepare. The activity finishes once state.isCompleted becomes true.
 */
package com.lorvoro.nook_client.page.profile

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import com.yalantis.ucrop.UCrop
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayerAvatarActivity : BaseActivity() {

    private val viewModel: PlayerAvatarViewModel by viewModels()
    /**
     * Scope owned by the activity and running on the main thread; SupervisorJob stops one failed
     * launch from cancelling the others, and onDestroy cancels the scope, which drops any decode
     * or read still running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * registerForActivityResult has to run before the activity reaches STARTED, so the launcher is
     * created as a field initializer and not inside the composable.
     */
    private val ucropLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        when (result.resultCode) {
            // RESULT_OK carries the Uri of the cropped file; its bytes are read off the main
            // thread, and a missing Uri or unreadable stream sends the flow back to PREPARE.
            RESULT_OK -> {
                result.data?.let { data ->
                    val output = UCrop.getOutput(data)
                    if (output != null) {
                        scope.launch {
                            val bytes = withContext(Dispatchers.IO) {
                                // openInputStream can return null, and with the safe call this
                                // makes bytes null, which leads to the toast branch.
                                contentResolver.openInputStream(output)?.use { it.readBytes() }
                            }
                            if (bytes != null) {
                                viewModel.onImageCropped(bytes)
                            } else {
                                ToastUtils.showShort("读取裁剪结果失败")
                                viewModel.backToPrepare()
                            }
                        }
                    } else {
                        viewModel.backToPrepare()
                    }
                }
            }
            // uCrop's own error code; the throwable's message is shown, and a fixed text is used
            // when there is no message.
            UCrop.RESULT_ERROR -> {
                result.data?.let { data ->
                    val msg = UCrop.getError(data)?.message ?: "裁剪失败"
                    ToastUtils.showShort(msg)
                    viewModel.backToPrepare()
                }
            }
            else -> {
                // Any other code, such as the user backing out of the cropper, returns to the
                // picker.
                viewModel.backToPrepare()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing true lays content out inside the system bars, and turning off light status bar
        // appearance gives light icons against the dark crop and loading backgrounds.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = false
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    @Composable
    override fun ComposeContent() {
        val state by viewModel.uiState.collectAsState()
        val context = LocalContext.current

        // Keyed on isCompleted so the effect runs again when it changes, and finish is called only
        // when it is true.
        LaunchedEffect(state.isCompleted) {
            if (state.isCompleted) finish()
        }

        NookclientTheme {
            when (state.step) {
                PlayerAvatarStep.PREPARE -> {
                    PlayerAvatarPrepareScreen(
                        currentImageUrl = state.currentImageUrl,
                        isLoadingProfile = state.isLoadingProfile,
                        onBack = { finish() },
                        onImagePicked = { uri ->
                            scope.launch {
                                // A null bitmap means the Uri could not be decoded, so a toast is
                                // shown and the step stays on PREPARE.
                                val bitmap = context.decodeBitmap(uri)
                                if (bitmap != null) {
                                    // The crop step writes these bytes to a .jpg cache file.
                                    val bytes = bitmapToJpegBytes(bitmap)
                                    viewModel.onImageSelectedForCrop(bytes)
                                } else {
                                    ToastUtils.showShort("图片解析失败，请重试")
                                }
                            }
                        },
                        onSaveToGallery = {
                            viewModel.saveCurrentImageToGallery()
                        }
                    )
                }

                PlayerAvatarStep.CROP -> {
                    // 在裁剪步骤立即启动 uCrop
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.Black),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = Color.White)
                    }

                    // The keys restart the effect when a new image arrives, and the early returns
                    // skip launching the cropper when there are no bytes to crop.
                    LaunchedEffect(state.step, state.sourceImageBytes) {
                        if (state.step != PlayerAvatarStep.CROP) return@LaunchedEffect
                        val bytes = state.sourceImageBytes ?: return@LaunchedEffect
                        val (sourceUri, destUri) = withContext(Dispatchers.IO) {
                            // A single timestamp pairs the source file with the output file, so
                            // each crop attempt gets its own file names in the cache.
                            val ts = System.currentTimeMillis()
                            val sourceFile = File(context.cacheDir, "player_avatar_crop_src_$ts.jpg")
                            sourceFile.writeBytes(bytes)
                            val destFile = File(context.cacheDir, "player_avatar_crop_out_$ts.jpg")
                            // FileProvider content Uris let the cropper activity open these cache
                            // files; the authority, the package name plus .fileprovider, must
                            // match a provider declared in the manifest.
                            val src = FileProvider.getUriForFile(
                                context, "${context.packageName}.fileprovider", sourceFile
                            )
                            val dest = FileProvider.getUriForFile(
                                context, "${context.packageName}.fileprovider", destFile
                            )
                            src to dest
                        }
                        val options = UCrop.Options().apply {
                            setHideBottomControls(true)
                            setToolbarTitle("玩家形象")
                            setStatusBarColor(android.graphics.Color.BLACK)
                            setToolbarColor(android.graphics.Color.BLACK)
                            setToolbarWidgetColor(android.graphics.Color.WHITE)
                        }
                        // A 1:1 aspect ratio gives a square avatar crop.
                        val uCropIntent = UCrop.of(sourceUri, destUri)
                            .withAspectRatio(1f, 1f)
                            .withOptions(options)
                            .getIntent(this@PlayerAvatarActivity)
                        // Replacing the component keeps the extras uCrop built but opens
                        // SafeInsetUCropActivity in place of the library's own activity.
                        uCropIntent.component = ComponentName(
                            this@PlayerAvatarActivity,
                            SafeInsetUCropActivity::class.java
                        )
                        // Read permission covers the source Uri and write permission covers the
                        // destination Uri.
                        uCropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        uCropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        ucropLauncher.launch(uCropIntent)
                    }
                }

                PlayerAvatarStep.GENERATING -> {
                    // This screen receives both the current image URL and the raw source bytes,
                    // and it starts polling through the view model.
                    PlayerAvatarGeneratingScreen(
                        imageUrl = state.currentImageUrl,
                        imageBytes = state.sourceImageBytes,
                        onBack = { finish() },
                        onStartPolling = { viewModel.pollEmojiResult() }
                    )
                }
            }
        }
    }
}
