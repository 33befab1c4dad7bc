package com.lorvoro.nook_client.chatbot.service

/**
 * Upload reply payload; the image URL is nullable and must be checked.
 */
data class ImageUploadData(
    val imageUrl: String?
)
