package com.lorvoro.nook_client.config

/**
 * A getter rather than a stored value; it always returns false.
 */
object ApiMockConfig {
    /** 是否使用 mock 数据（禁用服务器请求） */
    val useMock: Boolean
        get() = false
}
