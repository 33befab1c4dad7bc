package com.lorvoro.nook_client.page.home.taskdetail

import android.net.Uri

/** 感想图片项 */
data class FeelingImageItem(
    val id: String,
    val uri: Uri,
    val uploadStatus: FeelingImageUploadStatus,
    val remoteUrl: String? = null
)
