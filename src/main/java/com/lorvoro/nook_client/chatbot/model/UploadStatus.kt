package com.lorvoro.nook_client.chatbot.model

/**
 * Success and Failed close an upload; Pending means nothing has started yet.
 */
enum class UploadStatus {
    Pending,   // 待上传
    Uploading, // 上传中
    Success,   // 成功
    Failed     // 失败
}
