package com.lorvoro.nook_client.noki.chat

import com.google.gson.annotations.SerializedName

/**
 * 下行事件体 (Server -> Client)
 */
data class WsDownstream(
    /** 命令 */
    @SerializedName("cmd") val cmd: String? = null,
    /** 流式协议生命周期事件类型 */
    @SerializedName("eventType") val eventType: String? = null,
    /** 消息体 */
    @SerializedName("message") val message: WsMessageContent? = null,
    /** 流式追加的数据体 */
    @SerializedName("data") val data: WsDeltaData? = null
)
