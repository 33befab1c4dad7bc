/*
 * Returns the model's chatHistoryApi.getHistory response for a context id, always passing the
 * fixed arguments 0 and 50.
 */
package com.lorvoro.nook_client.chatbot.vm

import com.google.gson.JsonObject
import com.lorvoro.nook_client.login.data.model.ApiResponse

internal suspend fun fetchServerHistoryResp(model: ChatViewModel, ctxId: String): ApiResponse<JsonObject> {
    return model.chatHistoryApi.getHistory(ctxId, 0, 50)
}
