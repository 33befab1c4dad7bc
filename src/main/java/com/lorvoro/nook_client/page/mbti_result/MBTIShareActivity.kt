/*
 * Shows an MBTI result as a shareable poster screen and saves the poster bitmap it produces to the
 * Pictures/Nook album. The result arrives as a JSON string extra and is parsed into a model. That
 * model goes to the share screen along with close and save callbacks. The save path depends on the
 * Android version: a MediaStore insert on Q and later, or a direct file write plus a media scan
 * before that. Both paths end in one success or failure toast.
 */
package com.lorvoro.nook_client.page.mbti_result

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.page.mbti_result.data.MBTIResultModel
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

@Route(path = "/app/mbti-result/share")
class MBTIShareActivity : BaseActivity() {

    @Composable
    override fun ComposeContent() {
        NookclientTheme {
            // A missing or blank extra becomes null, and a null or unparsable payload falls back
            // to the stub model, so the screen always has something to render.
            val resultJson = intent?.getStringExtra("resultJson")?.takeIf { it.isNotBlank() }
            val result = MBTIResultModel.fromJsonString(resultJson) ?: MBTIResultModel.stub()
            // Keyed on the activity so the screen gets the same lambda instances across
            // recompositions.
            val onClose = remember(this) {
                { finish() }
            }
            val onSaveBitmap = remember(this) {
                { bitmap: Bitmap ->
                    saveBitmapToAlbum(bitmap)
                }
            }

            MBTIShareScreen(
                model = result,
                onBackClick = onClose,
                onSaveBitmap = onSaveBitmap
            )
        }
    }

    private fun saveBitmapToAlbum(bitmap: Bitmap) {
        val success = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveBitmapToAlbumMediaStoreQ(bitmap)
        } else {
            saveBitmapToAlbumLegacy(bitmap)
        }

        ToastUtils.showShort(
            getString(
                if (success) {
                    R.string.eval_share_poster_save_success
                } else {
                    R.string.mbti_share_save_failure
                }
            )
        )
    }

    private fun saveBitmapToAlbumMediaStoreQ(bitmap: Bitmap): Boolean {
        val filename = "mbti_result_${System.currentTimeMillis()}.png"
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Nook")
            // IS_PENDING 1 keeps the new entry hidden from other apps until it is reset to 0 once
            // the bytes are written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val resolver = contentResolver
        // A null URI means no row was created, so there is nothing to clean up.
        val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues) ?: return false

        return try {
            val outputStream: OutputStream? = resolver.openOutputStream(imageUri)
            // If no stream opens, the pending row is deleted and the return exits the whole
            // function, because use is inline.
            outputStream.use {
                if (it == null) {
                    resolver.delete(imageUri, null, null)
                    return false
                }
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            contentValues.clear()
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(imageUri, contentValues, null, null)
            true
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            // Wrapped so a failing cleanup cannot throw out of this handler and the result stays
            // false.
            runCatching { resolver.delete(imageUri, null, null) }
            false
        }
    }

    private fun saveBitmapToAlbumLegacy(bitmap: Bitmap): Boolean {
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val nookDir = File(pictures, "Nook")
        if (!nookDir.exists()) {
            // The mkdirs result is ignored; if the folder can't be made, opening the stream below
            // throws and is caught.
            nookDir.mkdirs()
        }

        val destinationFile = File(nookDir, "mbti_result_${System.currentTimeMillis()}.png")
        return try {
            FileOutputStream(destinationFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            }
            // Asks the media scanner to index the new file so gallery apps list it.
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                data = Uri.fromFile(destinationFile)
            }
            sendBroadcast(mediaScanIntent)
            true
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            false
        }
    }

    companion object {
        fun start(
            context: Context,
            resultJson: String? = null
        ) {
            // Uses the same path as the @Route annotation; a null extra makes the screen show the
            // stub model.
            ARouter.getInstance()
                .build("/app/mbti-result/share")
                .withString("resultJson", resultJson)
                .navigation(context)
        }
    }
}
