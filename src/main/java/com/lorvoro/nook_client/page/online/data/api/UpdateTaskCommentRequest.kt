/*
 * Gson request body carrying a task comment and its image reference.
 */
package com.lorvoro.nook_client.page.online.data.api

import com.google.gson.annotations.SerializedName

data class UpdateTaskCommentRequest(
    @SerializedName("taskComment")
    val taskComment: String,
    
    @SerializedName("taskCommentImg")
    val taskCommentImg: String
)
