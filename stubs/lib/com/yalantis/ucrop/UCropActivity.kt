// Stand-in for uCrop 2.2.0's UCropActivity (the served uCrop is built on the old support library,
// whose appcompat can't run beside androidx's resources in this build: its delegate inflates
// androidx's same-named layouts). The rest of the served uCrop (UCrop, its extras and options) is
// used as is. This one takes the same intent: it shows the picture cut to the requested aspect
// ratio, centred (uCrop's starting frame); the check button (id menu_crop, as uCrop's menu item)
// writes it as JPEG to the output uri and returns uCrop's result extras; back cancels.
package com.yalantis.ucrop

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

open class UCropActivity : AppCompatActivity() {
    private var cropped: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI)
        val bitmap = source?.let { uri -> contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }
        if (bitmap == null) return fail("无法加载图片")
        val ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f)
        val ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f)
        val ratio = if (ratioX > 0f && ratioY > 0f) ratioX / ratioY else bitmap.width.toFloat() / bitmap.height
        val w = minOf(bitmap.width, (bitmap.height * ratio).toInt()).coerceAtLeast(1)
        val h = minOf(bitmap.height, (bitmap.width / ratio).toInt()).coerceAtLeast(1)
        cropped = Bitmap.createBitmap(bitmap, (bitmap.width - w) / 2, (bitmap.height - h) / 2, w, h)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                id = R.id.menu_crop
                text = "✓"
                textSize = 24f
                gravity = Gravity.END
                setPadding(48, 24, 48, 24)
                setOnClickListener { crop() }
            })
            addView(ImageView(context).apply {
                id = R.id.image_view_crop
                setImageBitmap(cropped)
                adjustViewBounds = true
            })
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_crop) crop() else return super.onOptionsItemSelected(item)
        return true
    }

    private fun crop() {
        val bitmap = cropped ?: return
        val output = intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI) ?: return fail("没有输出地址")
        val written = runCatching {
            contentResolver.openOutputStream(output)!!.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        if (written.isFailure) return fail(written.exceptionOrNull()?.message ?: "保存失败")
        setResult(RESULT_OK, Intent()
            .putExtra(UCrop.EXTRA_OUTPUT_URI, output)
            .putExtra(UCrop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, bitmap.width.toFloat() / bitmap.height)
            .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, bitmap.width)
            .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, bitmap.height))
        finish()
    }

    private fun fail(message: String) {
        setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, Throwable(message)))
        finish()
    }
}
