package com.lorvoro.nook_client.noki.chat

import com.google.gson.annotations.SerializedName

/**
 * 流式数据块
 *
 * 对应后端 data 对象，包含文本增量。
 */
data class WsDeltaData(
    /** 本次新增的文本增量 */
    @SerializedName("delta") val delta: String? = null,
    /** 累积的文本 */
    @SerializedName("text") val text: String? = null,
)
