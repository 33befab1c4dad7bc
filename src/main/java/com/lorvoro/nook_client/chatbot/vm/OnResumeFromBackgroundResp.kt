/*
 * Makes the same call as fetchServerHistoryResp: chatHistoryApi.getHistory for the context id with
 * the fixed arguments 0 and 50.
 */
package com.lorvoro.nook_client.chatbot.vm

import com.google.gson.JsonObject
import com.lorvoro.nook_client.login.data.model.ApiResponse

internal suspend fun onResumeFromBackgroundResp(model: ChatViewModel, ctxId: String): ApiResponse<JsonObject> {
    return model.chatHistoryApi.getHistory(ctxId, 0, 50)
}
