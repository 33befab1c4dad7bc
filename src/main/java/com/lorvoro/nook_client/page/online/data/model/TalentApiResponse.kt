/*
 * Wraps a talent API reply: a numeric status code and an optional TalentInfoModel payload.
 */
package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.SerializedName

data class TalentApiResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("data") val data: TalentInfoModel?
) {
    /**
     * Only a status of exactly 200 counts as success.
     */
    val isSuccess: Boolean get() = status == 200
}
