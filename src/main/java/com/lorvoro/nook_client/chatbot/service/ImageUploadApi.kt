/*
 * Uploads one image as a multipart part and returns a reply whose code signals success.
 */
package com.lorvoro.nook_client.chatbot.service

import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ImageUploadApi {
    @Multipart
    @POST("api/file/upload/image")
    suspend fun uploadImage(
        @Part file: MultipartBody.Part
    ): ImageUploadResponse
}
