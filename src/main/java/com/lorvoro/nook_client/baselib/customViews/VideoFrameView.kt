package com.lorvoro.nook_client.baselib.customViews

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---- 内部：协程加载单帧 ----

@SuppressLint("UseKtx")
private suspend fun loadSingleFrame(
    loadable: Any,
    ctx: Context,
    timeUs: Long,
    onResult: (Bitmap?) -> Unit,
) {
    // Frame extraction runs on IO, but onResult is always delivered on Main, so callers may update
    // views directly.
    withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        var bitmap: Bitmap? = null
        try {
            when (loadable) {
                is Uri -> {
                    ctx.contentResolver.openFileDescriptor(loadable, "r")?.use { pfd ->
                        retriever.setDataSource(pfd.fileDescriptor)
                    }
                }
                is String -> {
                    if (loadable.startsWith("http")) {
                        // Strings starting with "http" go through the header-map overload with no
                        // headers, for network sources.
                        retriever.setDataSource(loadable, HashMap<String, String>())
                    } else {
                        retriever.setDataSource(loadable)
                    }
                }
            }
            // OPTION_CLOSEST_SYNC returns the nearest sync frame, which may not be exactly at
            // timeUs. Any failure, or an unsupported loadable type, leaves bitmap null.
            bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // Released in finally so the retriever is freed even when setDataSource throws.
                retriever.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        withContext(Dispatchers.Main) { onResult(bitmap) }
    }
}
