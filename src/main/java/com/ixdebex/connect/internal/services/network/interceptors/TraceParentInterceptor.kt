/*
 * Sets the traceparent header on each outgoing OkHttp request to the value given at construction.
 */
package com.ixdebex.connect.internal.services.network.interceptors

import okhttp3.Interceptor
import okhttp3.Response

internal class TraceParentInterceptor(private val value: String?): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val newRequest = request.newBuilder()
        value?.let {
            newRequest.header(HEADER, value)
        } ?: run {
            newRequest.removeHeader(HEADER)
        }
        return chain.proceed(newRequest.build())
    }

    companion object {
        const val HEADER = "traceparent"
    }
}
