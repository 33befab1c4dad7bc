package com.lorvoro.nook_client.qrscan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.dialog.NormalAlertDialog
import com.lorvoro.nook_client.baselib.screen.ScreenAdapt
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.camera.getProcessCameraProvider
import com.lorvoro.nook_client.camera.setTorch
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 二维码扫描页面
 */
class QRCodeScanActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "QRCodeScanActivity"
    }

    /**
     * Runs the analyzer, so frames are decoded one at a time off the UI thread; onDestroy shuts it
     * down.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Kept so handleScannedCode can clear the analyzer and resumeScanning can attach it again.
     */
    private var imageAnalysis: ImageAnalysis? = null

    private lateinit var previewView: PreviewView
    private lateinit var overlayView: ScanOverlayView
    private lateinit var tipLabel: TextView
    private lateinit var albumButton: View
    private lateinit var flashButton: View

    /**
     * Null until a bind succeeds; toggleFlash checks it before touching the torch.
     */
    private var boundCamera: Camera? = null
    /**
     * Tracks the torch state last requested by this class; it is not read back from the camera.
     */
    private var flashEnabled = false
    /**
     * Written on the UI thread (handleScannedCode, resumeScanning) and on the analyzer thread, and
     * read on the analyzer thread, hence volatile.
     */
    @Volatile
    private var isScanning = false

    /**
     * Limited to QR codes; TRY_HARDER gives up speed for more thorough detection.
     */
    private val qrReader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true
            )
        )
    }

    /**
     * Launchers are registered as fields because registerForActivityResult must be called before
     * the activity is started.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startCamera()
        } else {
            showPermissionDeniedDialog()
        }
    }

    private val photoPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            pickImageFromGallery()
        } else {
            ToastUtils.showShort(getString(R.string.qr_scan_need_album_permission))
        }
    }

    /**
     * GetContent yields null when the user backs out of the picker; nothing happens then.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { processImageFromUri(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenAdapt.applyActivity(this)
        setContentView(R.layout.activity_qr_code_scan)
        initViews()
        setupActionBar()
        // Runs after initViews because binding the camera needs previewView.
        checkCameraPermission()
    }

    private fun initViews() {
        previewView = findViewById(R.id.preview_view)
        overlayView = findViewById(R.id.overlay_view)
        tipLabel = findViewById(R.id.tip_label)
        albumButton = findViewById(R.id.album_button)
        flashButton = findViewById(R.id.flash_button)

        val btnBack = findViewById<ImageButton>(R.id.btn_back)
        btnBack.setOnClickListener { finish() }
        albumButton.setOnClickListener { pickFromGallery() }
        flashButton.setOnClickListener { toggleFlash() }
    }

    private fun checkCameraPermission() {
        when {
            // With the permission already granted the camera starts at once; otherwise an
            // explanatory dialog comes first, and the system prompt appears only after the user
            // confirms it.
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> {
                startCamera()
            }
            else -> {
                showCameraPermissionIntroDialog()
            }
        }
    }

    private fun showCameraPermissionIntroDialog() {
        NormalAlertDialog(this)
            .setTitle(getString(R.string.permission_dialog_title_camera))
            .setContent(getString(R.string.permission_dialog_content_camera))
            .setConfirmText(getString(R.string.common_dialog_confirm))
            .setCancelText(getString(R.string.common_dialog_cancel))
            .setOnConfirmListener {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            .setOnCancelListener { }
            .show()
    }

    private fun showPermissionDeniedDialog() {
        NormalAlertDialog(this)
            .setTitle(getString(R.string.qr_scan_no_camera_permission))
            .setContent(getString(R.string.qr_scan_permission_message))
            .setConfirmText(getString(R.string.qr_scan_permission_go_settings))
            .setCancelText(getString(R.string.common_dialog_cancel))
            .setOnConfirmListener {
                // checkCameraPermission runs only from onCreate, so coming back from settings does
                // not start the camera by itself.
                openAppSettings()
            }
            .setOnCancelListener {
                finish()
            }
            .setCancelable(false)
            .show()
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The package-scheme URI opens the settings page of this app.
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }

    private fun startCamera() {
        // Both callbacks run on the main executor, so bindCameraUseCases can touch previewView
        // safely on the UI thread.
        getProcessCameraProvider(
            this,
            ContextCompat.getMainExecutor(this),
            { provider ->
                cameraProvider = provider
                bindCameraUseCases()
            },
            { throwable ->
                LogUtil.e(TAG, "相机初始化失败", throwable)
                ToastUtils.showShort("相机初始化失败")
            }
        )
    }

    private fun bindCameraUseCases() {
        // Does nothing if no provider has been stored yet.
        val provider = cameraProvider ?: return
        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }

        // display is null while the view is not attached to a window, so rotation falls back to
        // ROTATION_0.
        val rotation = previewView.display?.rotation ?: android.view.Surface.ROTATION_0
        imageAnalysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setTargetRotation(rotation)
            .build()
            .apply {
                setAnalyzer(cameraExecutor, imageAnalyzer)
            }

        try {
            // Unbinding first keeps a repeated call from stacking use cases on the lifecycle.
            provider.unbindAll()
            boundCamera = provider.bindToLifecycle(
                this,
                cameraSelector,
                preview,
                imageAnalysis
            )
            // The flash button is enabled only when the bound camera reports a flash unit.
            val hasFlash = boundCamera?.cameraInfo?.hasFlashUnit() == true
            updateFlashButtonAvailability(hasFlash)
        } catch (throwable: Exception) {
            // On failure boundCamera keeps its earlier value, which is null on the first bind, so
            // toggleFlash then reports the camera as not ready.
            LogUtil.e(TAG, "绑定相机用例失败", throwable)
        }
    }

    private fun toggleFlash() {
        val cam = boundCamera ?: run {
            ToastUtils.showShort("相机未就绪")
            return
        }
        if (!cam.cameraInfo.hasFlashUnit()) {
            ToastUtils.showShort("设备不支持手电筒功能")
            return
        }
        // The flag is flipped before the call, so it reflects the requested state.
        flashEnabled = !flashEnabled
        cam.setTorch(flashEnabled)
    }

    private fun turnOffFlash() {
        boundCamera.setTorch(false)
        // Resetting the flag means the next toggle turns the torch on again.
        flashEnabled = false
    }

    private fun updateFlashButtonAvailability(hasFlash: Boolean) {
        flashButton.isEnabled = hasFlash
        // Without a flash unit the button is disabled and drawn at half opacity.
        flashButton.alpha = if (hasFlash) 1f else 0.5f
    }

    private fun pickFromGallery() {
        // From Android 13 (TIRAMISU), image reads need READ_MEDIA_IMAGES in place of
        // READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        when {
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED -> {
                pickImageFromGallery()
            }
            else -> {
                showAlbumPermissionIntroDialog(permission)
            }
        }
    }

    private fun showAlbumPermissionIntroDialog(permission: String) {
        NormalAlertDialog(this)
            .setTitle(getString(R.string.permission_dialog_title_gallery_read))
            .setContent(getString(R.string.permission_dialog_content_gallery_read))
            .setConfirmText(getString(R.string.common_dialog_confirm))
            .setCancelText(getString(R.string.common_dialog_cancel))
            .setOnConfirmListener {
                photoPermissionLauncher.launch(permission)
            }
            .setOnCancelListener { }
            .show()
    }

    private fun pickImageFromGallery() {
        pickImageLauncher.launch("image/*")
    }

    private fun processImageFromUri(uri: Uri) {
        try {
            // A failure to open or decode the stream is caught below and shows the same toast as
            // an undecodable image.
            contentResolver.openInputStream(uri).use { inputStream ->
                val bitmap = BitmapFactory.decodeStream(inputStream)
                if (bitmap != null) {
                    detectQRCodeInImage(bitmap)
                } else {
                    ToastUtils.showShort("无法获取图片")
                }
            }
        } catch (throwable: Exception) {
            LogUtil.e(TAG, "读取图片失败", throwable)
            ToastUtils.showShort("无法获取图片")
        }
    }

    private fun detectQRCodeInImage(bitmap: Bitmap) {
        try {
            val result = decodeQRCodeFromBitmap(bitmap)
            // A blank result counts as not found; the return skips the not-found toast.
            result?.text?.takeIf { it.isNotBlank() }?.let { text ->
                handleScannedCode(text, fromCamera = false)
                return
            }
            ToastUtils.showShort("未识别到二维码")
        } catch (throwable: Exception) {
            LogUtil.e(TAG, "解析二维码失败", throwable)
            ToastUtils.showShort("解析二维码失败")
        }
    }

    private fun decodeQRCodeFromBitmap(bitmap: Bitmap): Result? {
        val width = bitmap.width
        val height = bitmap.height
        // One ARGB int per pixel with a row stride of width; a 4000×3000 photo needs 12,000,000
        // ints, about 48 MB, on top of the Bitmap itself.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val source = RGBLuminanceSource(width, height, pixels)
        return decodeWithReader(BinaryBitmap(HybridBinarizer(source)))
    }

    /**
     * The camera and the gallery share one reader, so each decode holds its lock. reset runs in
     * finally so state from decodeWithState does not carry over into the next decode, whether or
     * not a code was found.
     */
    private fun decodeWithReader(bitmap: BinaryBitmap): Result? = synchronized(qrReader) {
        try {
            // decodeWithState keeps the hints set in the constructor, so scans stay limited to QR
            // with TRY_HARDER.
            qrReader.decodeWithState(bitmap)
        } catch (_: NotFoundException) {
            null
        } finally {
            qrReader.reset()
        }
    }

    private fun decodeQRCodeFromImageProxy(image: ImageProxy): Result? {
        // A proxy without an underlying image yields no result.
        val mediaImage = image.image ?: return null
        val rotation = image.imageInfo.rotationDegrees
        // Only the Y (luminance) plane is read, since the grey-level image is all the reader
        // needs.
        val yPlane = mediaImage.planes[0]
        val buffer = yPlane.buffer
        val data = ByteArray(buffer.remaining())
        // get copies the remaining bytes and advances the buffer position, so the plane's buffer
        // is read only once.
        buffer.get(data)
        val width = mediaImage.width
        val height = mediaImage.height
        val rowStride = yPlane.rowStride
        val pixelStride = yPlane.pixelStride

        // 去除行填充与像素间隔，得到紧凑的亮度数据
        var nv = data
        // Rows are padded when rowStride exceeds width: with width 640 and rowStride 704, 64 bytes
        // per row are skipped, and packed ends up exactly 640×height bytes. When the plane is
        // already tight, the copied data is used as is.
        if (rowStride != width || pixelStride != 1) {
            val packed = ByteArray(width * height)
            var pos = 0
            var src = 0
            repeat(height) {
                var col = 0
                var srcIdx = src
                while (col < width) {
                    packed[pos++] = data[srcIdx]
                    srcIdx += pixelStride
                    col++
                }
                src += rowStride
            }
            nv = packed
        }

        // Rotates the luminance by the frame's rotationDegrees so the reader receives the image in
        // display orientation.
        val (rotatedData, rotatedWidth, rotatedHeight) =
            rotateLuminanceIfNeeded(nv, width, height, rotation)

        // Crop offsets 0,0 and the full size scan the whole frame; the final false means no
        // horizontal flip.
        val source = PlanarYUVLuminanceSource(
            rotatedData,
            rotatedWidth,
            rotatedHeight,
            0,
            0,
            rotatedWidth,
            rotatedHeight,
            false
        )
        return decodeWithReader(BinaryBitmap(HybridBinarizer(source)))
    }

    private fun rotateLuminanceIfNeeded(
        data: ByteArray,
        width: Int,
        height: Int,
        rotationDegrees: Int
    ): Triple<ByteArray, Int, Int> {
        // Maps any angle into 0–359: -90 becomes 270 and 450 becomes 90.
        val normalized = ((rotationDegrees % 360) + 360) % 360
        return when (normalized) {
            0 -> Triple(data, width, height)
            // Clockwise turn: each output row is one input column read from bottom to top. For
            // width 2, height 3 with rows [a b],[c d],[e f], the output rows are [e c a],[f d b],
            // giving width 3 and height 2.
            90 -> {
                val rotated = ByteArray(width * height)
                var idx = 0
                for (x in 0 until width) {
                    for (y in height - 1 downTo 0) {
                        rotated[idx++] = data[y * width + x]
                    }
                }
                Triple(rotated, height, width)
            }
            // Reversing the whole packed array turns the image by 180 degrees and keeps its size.
            180 -> {
                val rotated = ByteArray(width * height)
                var idx = 0
                for (i in data.size - 1 downTo 0) {
                    rotated[idx++] = data[i]
                }
                Triple(rotated, width, height)
            }
            // Counter-clockwise turn: columns are taken from the right, each read top to bottom.
            // The same 2×3 input gives rows [b d f],[a c e].
            270 -> {
                val rotated = ByteArray(width * height)
                var idx = 0
                for (x in width - 1 downTo 0) {
                    for (y in 0 until height) {
                        rotated[idx++] = data[y * width + x]
                    }
                }
                Triple(rotated, height, width)
            }
            else -> Triple(data, width, height)
        }
    }

    /**
     * Runs on cameraExecutor. The isScanning check drops frames that arrive after a hit but before
     * the UI thread clears the analyzer. Every path closes the ImageProxy, because CameraX
     * delivers no new frame until the current one is closed.
     */
    private val imageAnalyzer = ImageAnalysis.Analyzer { image ->
        if (isScanning) {
            image.close()
            return@Analyzer
        }
        try {
            val result = decodeQRCodeFromImageProxy(image)
            result?.text?.takeIf { it.isNotBlank() }?.let { code ->
                isScanning = true
                runOnUiThread { handleScannedCode(code, fromCamera = true) }
            }
        } catch (throwable: Exception) {
            LogUtil.e(TAG, "二维码识别失败", throwable)
        } finally {
            image.close()
        }
    }

    private fun handleScannedCode(code: String, fromCamera: Boolean) {
        // Both callers already filter blank text, so this branch is reached only by an empty
        // string passed in directly.
        if (code.isEmpty()) {
            ToastUtils.showShort("未识别到二维码")
            return
        }
        vibrate()
        if (fromCamera) {
            // Clearing the analyzer stops frame delivery until resumeScanning attaches it again.
            isScanning = true
            imageAnalysis?.clearAnalyzer()
        }
        // Case-sensitive prefix match; any other text, other URLs included, is only shown in the
        // result dialog.
        if (code.startsWith("nook://jump")) {
            handleDeepLink(code, fromCamera)
        } else {
            showScanResultDialog(code, fromCamera)
        }
    }

    private fun vibrate() {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // One 100 ms pulse at the default amplitude.
        vibrator?.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun handleDeepLink(url: String, fromCamera: Boolean) {
        try {
            val processedUrl = appendEntryParam(url, "qr_scan")
            val uri = Uri.parse(processedUrl)
            // On success the scanner finishes. On failure a camera scan resumes, while a gallery
            // result only shows the toast.
            if (navigateToDeepLink(uri)) {
                finish()
            } else {
                ToastUtils.showShort("跳转失败，请检查二维码或应用路径")
                if (fromCamera) {
                    resumeScanning()
                }
            }
        } catch (throwable: Exception) {
            LogUtil.e(TAG, "处理深链接失败", throwable)
            ToastUtils.showShort("跳转失败，请检查二维码或应用路径")
            if (fromCamera) {
                resumeScanning()
            }
        }
    }

    private fun showScanResultDialog(code: String, fromCamera: Boolean) {
        NormalAlertDialog(this)
            .setTitle(getString(R.string.qr_scan_result_title))
            .setContent(code)
            .setConfirmText(getString(R.string.common_dialog_confirm))
            .setOnConfirmListener {
                if (fromCamera) {
                    resumeScanning()
                }
            }
            .setOnCancelListener {
                if (fromCamera) {
                    resumeScanning()
                }
            }
            .show()
    }

    private fun resumeScanning() {
        // Must pair with the clearAnalyzer call in handleScannedCode; the same analyzer instance
        // is attached again.
        isScanning = false
        imageAnalysis?.setAnalyzer(cameraExecutor, imageAnalyzer)
    }

    /**
     * Rewrites the query so that "params" holds a JSON object with "entry" added. With
     * ?page=a&params=<encoded {"id":1}>, the result keeps page=a and carries
     * {"id":1,"entry":"qr_scan"}. If "params" is missing or is not valid JSON, it becomes a fresh
     * object and any of its old content is lost.
     */
    private fun appendEntryParam(url: String, entry: String): String {
        val uri = Uri.parse(url)
        // The names are read before clearQuery. queryParameterNames has each key once and
        // getQueryParameter returns its first value, so a repeated key is carried over with only
        // its first value.
        val originalParams = uri.queryParameterNames
        val originalParamsJson = uri.getQueryParameter("params")?.let {
            try {
                JSONObject(URLDecoder.decode(it, "UTF-8"))
            } catch (_: Exception) {
                JSONObject()
            }
        } ?: JSONObject()
        originalParamsJson.put("entry", entry)
        val paramString = URLEncoder.encode(originalParamsJson.toString(), "UTF-8")
        // Every key except params is copied back in its original order, and params is always
        // appended last.
        val builder = uri.buildUpon().clearQuery()
        originalParams.forEach { key ->
            if (key != "params") {
                builder.appendQueryParameter(key, uri.getQueryParameter(key))
            }
        }
        builder.appendQueryParameter("params", paramString)
        return builder.build().toString()
    }

    private fun navigateToDeepLink(uri: Uri): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // startActivity throws when no activity handles the URI; that is caught below and
                // reported as false.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            true
        } catch (e: Exception) {
            LogUtil.e(TAG, "跳转失败", e)
            false
        }
    }

    override fun onPause() {
        super.onPause()
        // The torch goes off whenever the activity leaves the foreground, so it is never left on
        // behind other screens.
        turnOffFlash()
    }

    override fun onDestroy() {
        super.onDestroy()
        turnOffFlash()
        // shutdown lets a running decode finish but accepts no new analyzer tasks.
        cameraExecutor.shutdown()
    }

    private fun setupActionBar() {
    }
}
