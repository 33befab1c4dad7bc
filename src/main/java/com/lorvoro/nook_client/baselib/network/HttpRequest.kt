package com.lorvoro.nook_client.baselib.network

object HttpRequest {
    /**
     * Lets callers write `create<Api>()` without passing the class.
     */
    inline fun <reified T> create(): T = create(T::class.java)

    fun <T> create(serviceClass: Class<T>): T =
        RetrofitClient.createService(serviceClass)

    fun currentBaseUrl(): String = RetrofitClient.currentBaseUrl()
}
