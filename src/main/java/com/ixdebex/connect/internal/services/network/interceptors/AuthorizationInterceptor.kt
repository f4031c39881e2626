/*
 * Adds a bearer token to each outgoing OkHttp request when one was given at construction; a null
 * token leaves the request unchanged.
 */
package com.ixdebex.connect.internal.services.network.interceptors

import okhttp3.Interceptor
import okhttp3.Response

internal class AuthorizationInterceptor(private val value: String?): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // header() replaces any earlier Authorization value, so a token abc is sent as Bearer abc.
        value?.let {
            val newRequest = request.newBuilder()
            val headerValue = "$TYPE $value"
            newRequest.header(HEADER, headerValue)
            return chain.proceed(newRequest.build())
        }
        return chain.proceed(request)

    }

    companion object {
        const val HEADER = "Authorization"
        const val TYPE = "Bearer"
    }
}
