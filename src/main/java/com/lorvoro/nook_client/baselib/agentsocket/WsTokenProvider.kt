package com.lorvoro.nook_client.baselib.agentsocket

/**
 * Token 获取接口 — 模块自治，不依赖具体 UserManager 实现。
 */
fun interface WsTokenProvider {
    /** 返回当前 token，可为 null */
    fun getToken(): String?
}
