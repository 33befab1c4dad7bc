package com.lorvoro.nook_client.baselib.network

// 提供 token 的回调接口
fun interface TokenProvider {
    /**
     * Called on every request. Returning null or blank leaves out the Authorization header.
     */
    fun getToken(): String?
}
