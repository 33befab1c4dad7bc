/*
 * Immutable record of one chat attachment: its local file, uploaded URLs, pixel size and upload
 * state.
 */
package com.lorvoro.nook_client.chatbot.model

import java.util.UUID

/**
 * Each new instance gets a random UUID id unless one is given, and copy() keeps the existing id.
 */
data class ChatAttachment(
    val id: String = UUID.randomUUID().toString(),
    val type: AttachmentType = AttachmentType.Image,
    /** 本地路径 */
    val localPath: String? = null,
    /** 上传完成后的资源地址 */
    val remoteUrl: String? = null,
    /** 小图 URL */
    val thumbnailUrl: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val uploadStatus: UploadStatus = UploadStatus.Pending,
    /** 为 true 时表示上次上传失败为网络问题。 */
    val isNetworkError: Boolean = false,
)
