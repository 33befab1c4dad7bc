package com.lorvoro.nook_client.chatbot.service

/**
 * Image upload reply; only code 200 counts as success, so 201 fails.
 */
data class ImageUploadResponse(
    val code: Int,
    val message: String?,
    val data: ImageUploadData?
) {
    val isSuccess: Boolean get() = code == 200
}
