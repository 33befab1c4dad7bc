/*
 * Runs a filtered camera screen whose Compose UI and Android objects are wired up in stages.
 * onCreate checks the camera permission, the composable's factory creates the GLSurfaceView, and
 * the activity then builds the renderer. Once the renderer reports its SurfaceTexture, bindCamera
 * attaches a CameraX preview to that texture, and each new camera frame triggers a redraw.
 * bindCamera is reached from the permission result, the texture callback and ratio changes in any
 * order, so it acts only once both the texture and the permission are present. Photos are read
 * back from the renderer and saved through MediaStore on the IO dispatcher. Video uses a
 * MediaRecorder surface that the renderer draws into, and the isRecording state is shared with the
 * shutter's pointer handler.
 */
package com.lorvoro.nook_client.photo.page

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaRecorder
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Rational
import android.view.Surface
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.camera.getProcessCameraProvider
import com.lorvoro.nook_client.photo.renderer.BaseCameraFilter
import com.lorvoro.nook_client.photo.renderer.CameraFilterManager
import com.lorvoro.nook_client.photo.renderer.CameraRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.ByteBuffer

/**
 * Filter camera: the back camera's frames go through [CameraRenderer] (GL, native filter
 * library) into a GLSurfaceView. The top row switches between 3:4 and 9:16, the strip above the
 * shutter picks a filter, a tap on the shutter saves the filtered frame to the gallery and a long
 * press records filtered video until released.
 */
@Route(path = "/camera/main")
class CameraActivity : BaseActivity() {

    /**
     * FILTER_ORIGINAL is the filter name looked up for the first selection. The two ratios are
     * width:height of the preview view in portrait.
     */
    companion object {
        private const val TAG = "CameraActivity"
        private const val FILTER_ORIGINAL = "Original"
        private val RATIO_3_4 = Rational(3, 4)
        private val RATIO_9_16 = Rational(9, 16)
    }

    private val filterManager = CameraFilterManager()
    /**
     * glSurfaceView and renderer are set from the Compose factory and stay null until the view
     * exists, so every user of them returns early before that.
     */
    private var glSurfaceView: GLSurfaceView? = null
    private var renderer: CameraRenderer? = null
    /**
     * Written only on the main thread by onSurfaceTextureReady. A null value tells bindCamera the
     * renderer is not ready yet.
     */
    private var surfaceTexture: SurfaceTexture? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * This is the second gate of bindCamera, set in onCreate or by the permission result.
     */
    private var hasCameraPermission = false
    /**
     * The ratio the camera was last bound for. It also seeds the Compose ratio state.
     */
    private var currentAspectRatio: Rational = RATIO_3_4

    /**
     * mediaRecorder is non-null only between a successful start and stopRecording, which makes it
     * the guard against starting twice; recordingFile is set and cleared along with it.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var recordingFile: File? = null

    /** Shared with the shutter's pointer handler, so a failed start can reset it. */
    private val isRecording = mutableStateOf(false)

    /**
     * Registered as a property initializer, that is, before the activity starts, as the Activity
     * Result API requires. A denial closes the screen.
     */
    private val requestCameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                hasCameraPermission = true
                // This can still return early if the texture has not arrived. In that case binding
                // happens later from onSurfaceTextureReady.
                bindCamera()
            } else {
                ToastUtils.showShort("需要相机权限才能拍摄")
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the permission is already granted, nothing binds here, because the texture does not
        // exist yet.
        hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (!hasCameraPermission) {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    @Composable
    override fun ComposeContent() {
        val filters = remember { filterManager.getFilters() }
        val currentFilter = remember {
            // The first filter is the fallback when no Original filter is found, so the filter
            // list must not be empty here.
            mutableStateOf(filterManager.getFilter(FILTER_ORIGINAL) ?: filters.first())
        }
        // The Compose copy starts from the activity's ratio, so the view and the bound camera
        // agree from the start.
        val aspectRatio = remember { mutableStateOf(currentAspectRatio) }
        CameraScreen(
            filters = filters,
            currentFilter = currentFilter,
            aspectRatio = aspectRatio,
            isRecording = isRecording,
            onGlSurfaceViewCreated = { view ->
                glSurfaceView = view
                renderer = CameraRenderer(view, SurfaceTextureReadyCallback(this))
            },
            onAspectRatioChanged = ::onAspectRatioChanged,
            onUpdateFilter = ::applyFilter,
            onStartRecording = StartRecordingCallback(this),
            onStopRecording = StopRecordingCallback(this),
            onTakePhoto = TakePhotoCallback(this),
        )
    }

    override fun onResume() {
        super.onResume()
        // GLSurfaceView has to follow the activity's pause and resume so that its GL thread stops
        // and restarts.
        glSurfaceView?.onResume()
    }

    override fun onPause() {
        // Any recording is stopped before the GL view pauses. The state is cleared first so the
        // shutter shows idle again.
        if (isRecording.value) {
            isRecording.value = false
            stopRecording()
        }
        glSurfaceView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The renderer is nulled after release, so later takePhoto or startRecording calls return
        // early instead of using it.
        cameraProvider?.unbindAll()
        renderer?.release()
        renderer = null
        super.onDestroy()
    }

    /**
     * Called by [CameraRenderer] on the GL thread once its camera texture exists. Each new camera
     * frame asks the view for a redraw, and the camera is (re)bound on the main thread.
     */
    fun onSurfaceTextureReady(texture: SurfaceTexture) {
        // requestRender may be called from any thread, so the listener can trigger a redraw from
        // whichever thread delivers the frame.
        texture.setOnFrameAvailableListener { glSurfaceView?.requestRender() }
        // Moved to the main thread because bindCamera works with the main executor and reads the
        // same fields as the UI.
        runOnUiThread {
            surfaceTexture = texture
            bindCamera()
        }
    }

    private fun onAspectRatioChanged(ratio: Rational) {
        // An equal ratio does not rebind. For example, the first effect run with the starting 3:4
        // does nothing here.
        if (ratio == currentAspectRatio) return
        currentAspectRatio = ratio
        bindCamera()
    }

    private fun applyFilter(filter: BaseCameraFilter) {
        // Before the renderer exists, a filter change is dropped.
        renderer?.updateFilters(filter)
    }

    /**
     * Binds a preview of the chosen back lens to the renderer's texture. Does nothing until both
     * the camera permission and the texture are there.
     */
    private fun bindCamera() {
        val texture = surfaceTexture ?: return
        if (!hasCameraPermission) return
        val mainExecutor = ContextCompat.getMainExecutor(this)
        getProcessCameraProvider(
            this,
            mainExecutor,
            { provider ->
                if (isDestroyed) return@getProcessCameraProvider
                // The provider is kept so onDestroy can unbind it.
                cameraProvider = provider
                // CameraX states ratios in the sensor's landscape terms, so the portrait 9:16 view
                // asks for 16:9 and 3:4 asks for 4:3. FALLBACK_AUTO lets CameraX pick the closest
                // size when that ratio is not available.
                val strategy = if (currentAspectRatio == RATIO_9_16) {
                    AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
                } else {
                    AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
                }
                val preview = Preview.Builder()
                    .setResolutionSelector(
                        ResolutionSelector.Builder().setAspectRatioStrategy(strategy).build()
                    )
                    .build()
                // The texture buffer is sized to the resolution CameraX chose, for example 1920 x
                // 1080 under 16:9. The Surface wrapping it is released once the camera reports it
                // is done with it.
                preview.setSurfaceProvider(mainExecutor) { request ->
                    val size = request.resolution
                    texture.setDefaultBufferSize(size.width, size.height)
                    val surface = Surface(texture)
                    request.provideSurface(surface, mainExecutor) { surface.release() }
                }
                // If no back lens is found, the default back camera is used.
                val selector = buildCameraSelectors(provider).regular ?: CameraSelector.DEFAULT_BACK_CAMERA
                try {
                    // Everything is unbound first, so a rebind after a ratio change replaces the
                    // old preview instead of adding a second one.
                    provider.unbindAll()
                    provider.bindToLifecycle(this, selector, preview)
                } catch (e: Exception) {
                    // On failure the camera stays unbound until the next bindCamera call.
                    LogUtil.e(TAG, "binding the camera failed", e)
                    ToastUtils.showShort("相机启动失败")
                }
            },
            { error ->
                LogUtil.e(TAG, "camera provider unavailable", error)
                ToastUtils.showShort("相机初始化失败")
            }
        )
    }

    /**
     * Back lenses ordered by focal length: the shortest is the wide angle, the longest the
     * telephoto, the one in between (or the only one) the regular lens.
     */
    @OptIn(ExperimentalCamera2Interop::class)
    private fun buildCameraSelectors(provider: ProcessCameraProvider): CameraSelectors {
        // The back lenses are sorted with FocalLengthComparator, and the branches below take
        // positions from that order.
        val backLenses = provider.availableCameraInfos
            .filter { it.lensFacing == CameraSelector.LENS_FACING_BACK }
            .sortedWith(FocalLengthComparator())
        // With no lens, every selector is null. With four lenses, positions 0, 1 and 3 are used
        // and position 2 is left out.
        return when (backLenses.size) {
            0 -> CameraSelectors()
            1 -> CameraSelectors(regular = backLenses[0].cameraSelector)
            2 -> CameraSelectors(
                wideAngle = backLenses[0].cameraSelector,
                regular = backLenses[1].cameraSelector,
            )
            else -> CameraSelectors(
                wideAngle = backLenses.first().cameraSelector,
                regular = backLenses[1].cameraSelector,
                telephoto = backLenses.last().cameraSelector,
            )
        }
    }

    /**
     * Reads the current filtered frame and stores it as a JPEG in the gallery.
     */
    fun takePhoto() {
        // Without a renderer nothing happens and no toast is shown.
        val currentRenderer = renderer ?: return
        currentRenderer.captureFrame { data, width, height ->
            if (width <= 0 || height <= 0 || data.size < width * height * 4) {
                // A frame must hold at least width * height * 4 bytes, for example 1080 * 1440 * 4
                // = 6,220,800.
                LogUtil.e(TAG, "captured frame is empty: ${width}x$height, ${data.size} bytes")
                return@captureFrame
            }
            // lifecycleScope runs on the main thread and is cancelled when the activity is
            // destroyed. Only the encoding moves to IO, and the toast comes back on main.
            lifecycleScope.launch {
                val saved = withContext(Dispatchers.IO) { saveFrame(data, width, height) }
                ToastUtils.showShort(if (saved) "照片已保存到相册" else "照片保存失败")
            }
        }
    }

    /**
     * The frame is RGBA read from GL, bottom row first, so it is flipped before saving.
     */
    private fun saveFrame(data: ByteArray, width: Int, height: Int): Boolean {
        // The in-memory byte order of ARGB_8888 is R, G, B, A, so the GL RGBA bytes copy in
        // directly.
        val raw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The wrap is limited to exactly width * height * 4 bytes, so any extra bytes are ignored.
        raw.copyPixelsFromBuffer(ByteBuffer.wrap(data, 0, width * height * 4))
        // preScale(1, -1) mirrors the image vertically, and createBitmap shifts the result back to
        // positive coordinates.
        val flipped = Bitmap.createBitmap(raw, 0, 0, width, height, Matrix().apply { preScale(1f, -1f) }, false)
        // createBitmap can return the same instance, so raw is recycled only when a new bitmap was
        // made.
        if (flipped !== raw) raw.recycle()
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "nook_camera_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        return try {
            // If the MediaStore insert fails, the method returns false and nothing is written.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // The result of compress becomes the return value. If no stream opens, the empty row
            // just inserted is deleted.
            contentResolver.openOutputStream(uri)?.use { out ->
                flipped.compress(Bitmap.CompressFormat.JPEG, 95, out)
            } ?: run { contentResolver.delete(uri, null, null); return false }
        } catch (e: Exception) {
            LogUtil.e(TAG, "saving the photo failed", e)
            false
        } finally {
            // flipped is recycled on every path, including the early returns inside try.
            flipped.recycle()
        }
    }

    /**
     * Records the filtered frames into an MP4 in the app's movie folder, sized like the preview
     * view. A failure to start resets the shutter state.
     */
    fun startRecording() {
        val currentRenderer = renderer ?: return
        val view = glSurfaceView ?: return
        // A running recording ignores a second start.
        if (mediaRecorder != null) return
        // Encoders want even dimensions.
        val width = view.width / 2 * 2
        // Rounding down to even: a 1081 px wide view records at 1080.
        val height = view.height / 2 * 2
        // Before layout the view measures 0 x 0, so the shutter state is reset instead.
        if (width <= 0 || height <= 0) {
            isRecording.value = false
            return
        }
        // The app-specific movies folder is used, or internal files when external storage is
        // unavailable.
        val dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: filesDir
        val file = File(dir, "nook_video_${System.currentTimeMillis()}.mp4")
        // The constructor that takes a Context exists from API 31 on.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(this)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        try {
            // The setter order follows MediaRecorder's state machine: source, then format, then
            // file, encoder and size, then prepare. The surface is valid only after prepare.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setOutputFile(file.absolutePath)
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            recorder.setVideoSize(width, height)
            recorder.setVideoFrameRate(30)
            recorder.setVideoEncodingBitRate(8_000_000)
            recorder.prepare()
            // The renderer starts feeding frames into the recorder's surface before start() is
            // called.
            currentRenderer.startRecording(recorder.surface)
            recorder.start()
            // The fields are set only after start succeeds, so stopRecording finds a recorder only
            // while one is running.
            mediaRecorder = recorder
            recordingFile = file
        } catch (e: Exception) {
            LogUtil.e(TAG, "starting the recording failed", e)
            // A failed start is undone step by step: the renderer stops drawing, the recorder is
            // released and the partial file is deleted.
            currentRenderer.stopRecording()
            recorder.release()
            file.delete()
            isRecording.value = false
            ToastUtils.showShort("录制启动失败")
        }
    }

    /**
     * Ends the recording. A recording too short to hold a frame is discarded.
     */
    fun stopRecording() {
        // The fields are cleared before stopping, so a repeated call, for example from onPause and
        // then the finger lifting, returns early.
        val recorder = mediaRecorder ?: return
        val file = recordingFile
        mediaRecorder = null
        recordingFile = null
        // The renderer stops writing into the surface before the recorder is stopped.
        renderer?.stopRecording()
        val saved = try {
            recorder.stop()
            true
        } catch (e: RuntimeException) {
            // stop() throws when no frame was written.
            LogUtil.e(TAG, "stopping the recording failed", e)
            false
        } finally {
            // The recorder is released whether stop succeeded or threw.
            recorder.release()
        }
        if (saved && file != null) {
            ToastUtils.showShort("视频已保存：${file.name}")
        } else {
            // A failed stop deletes the file, so no unplayable video is left behind.
            file?.delete()
            ToastUtils.showShort("录制时间太短")
        }
    }
}

/**
 * Lays out the camera view, the ratio buttons, the filter strip and the shutter. All state is
 * owned by the caller, and each action goes out through a callback.
 */
@Composable
private fun CameraScreen(
    filters: List<BaseCameraFilter>,
    currentFilter: MutableState<BaseCameraFilter>,
    aspectRatio: MutableState<Rational>,
    isRecording: MutableState<Boolean>,
    onGlSurfaceViewCreated: (GLSurfaceView) -> Unit,
    onAspectRatioChanged: (Rational) -> Unit,
    onUpdateFilter: (BaseCameraFilter) -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onTakePhoto: () -> Unit,
) {
    // Each effect restarts whenever its key value changes and also runs on first composition.
    LaunchedEffect(aspectRatio.value) {
        AspectRatioEffect(onAspectRatioChanged, aspectRatio)(this)
    }
    LaunchedEffect(currentFilter.value) {
        UpdateFilterEffect(onUpdateFilter, currentFilter)(this)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The factory runs once and hands the new view to the activity. The width fills the screen
        // and the height follows the ratio: on 375 dp, 3:4 gives 500 dp and 9:16 about 667 dp.
        AndroidView(
            factory = { context ->
                GLSurfaceView(context).also(onGlSurfaceViewCreated)
            },
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .aspectRatio(aspectRatio.value.toFloat())
        )
        // The buttons only write the ratio state, which resizes the view and restarts the ratio
        // effect.
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Button(
                onClick = { aspectRatio.value = Rational(3, 4) },
                content = ComposableSingletonsCameraActivityKt.`lambda$1924213067`,
            )
            Button(
                onClick = { aspectRatio.value = Rational(9, 16) },
                content = ComposableSingletonsCameraActivityKt.`lambda$418768962`,
            )
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Keyed on filters, so the item content is rebuilt only when the list changes.
            val filterItem = remember(filters) { FilterItemContent(filters, currentFilter) }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed through FilterItemKey with each filter's name.
                items(
                    count = filters.size,
                    key = FilterItemKey({ it.name }, filters),
                    contentType = FilterItemContentType({ null }, filters),
                ) { index ->
                    filterItem(this, index)
                }
            }
            // The shutter below is keyed on Unit, so its handler is installed once with the first
            // callbacks. Because isRecording is the same MutableState object, resets made by the
            // activity still reach it and switch the ring and fill between red and white.
            Spacer(Modifier.height(24.dp))
            // Tap: photo. Long press: record until the finger lifts.
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .border(4.dp, if (isRecording.value) Color.Red else Color.White, CircleShape)
                    .padding(6.dp)
                    .background(if (isRecording.value) Color.Red else Color.White, CircleShape)
                    .pointerInput(
                        Unit,
                        RecordingPointerHandler(onStartRecording, isRecording, onStopRecording, onTakePhoto),
                    )
            )
        }
    }
}
