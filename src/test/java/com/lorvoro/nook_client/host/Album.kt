package com.lorvoro.nook_client.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.Shadows
import java.io.File
import java.io.FileOutputStream

/**
 * The phone's gallery (MediaStore), which the JVM has none of: a provider under the "media"
 * authority that keeps each inserted image as a file, so saving to the album can be run and read
 * back. [install] registers it for the current test.
 */
class Album : ContentProvider() {
    class Image(val values: ContentValues, val file: File)

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val file = File.createTempFile("album_", ".img")
        images += Image(ContentValues(values ?: ContentValues()), file)
        val item = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.size.toLong())
        // Writes go straight to the file (a file descriptor can't be closed on this JVM).
        Shadows.shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) { FileOutputStream(file) }
        return item
    }

    private fun image(uri: Uri) = images[ContentUris.parseId(uri).toInt() - 1]

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        values?.let { image(uri).values.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        image(uri).file.delete()
        return 1
    }

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null

    companion object {
        val images = mutableListOf<Image>()

        fun install() {
            images.clear()
            Robolectric.setupContentProvider(Album::class.java, MediaStore.AUTHORITY)
        }
    }
}
