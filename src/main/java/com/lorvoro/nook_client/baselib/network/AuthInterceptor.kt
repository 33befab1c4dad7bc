/*
 * Adds a Bearer Authorization header to each outgoing request when the provider returns a
 * non-blank token; otherwise the request passes through unchanged.
 */
package com.lorvoro.nook_client.baselib.network

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val tokenProvider: TokenProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenProvider.getToken()
        val req = chain.request()
        val newReq = if (!token.isNullOrBlank()) req.newBuilder()
            .header("Authorization", "Bearer $token")
            .build() else req
        return chain.proceed(newReq)
    }
}
