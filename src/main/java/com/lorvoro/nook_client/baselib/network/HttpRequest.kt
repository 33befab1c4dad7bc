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

/**
 * Runs the call in the background and hands its body to [callback]: null when the request fails
 * or the server answers with an HTTP error.
 */
fun <T> retrofit2.Call<T>.request(callback: (T?) -> Unit) {
    enqueue(object : retrofit2.Callback<T> {
        override fun onResponse(call: retrofit2.Call<T>, response: retrofit2.Response<T>) {
            callback(if (response.isSuccessful) response.body() else null)
        }

        override fun onFailure(call: retrofit2.Call<T>, t: Throwable) {
            callback(null)
        }
    })
}
