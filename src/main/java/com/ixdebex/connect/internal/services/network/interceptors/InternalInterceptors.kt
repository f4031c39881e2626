/*
 * Stamps every outgoing OkHttp request with a user agent, the send time and a language, then
 * passes it on. The user agent joins device and SDK details with app details read from the shared
 * application context. The language comes from the client configuration.
 */
package com.ixdebex.connect.internal.services.network.interceptors

import com.ixdebex.connect.client.ClientConfig
import com.ixdebex.connect.internal.ContextHolder
import com.ixdebex.connect.internal.utils.appInfo
import com.ixdebex.connect.internal.utils.deviceInfo
import com.ixdebex.connect.internal.utils.sdkInfo
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

internal class InternalInterceptors(private var clientConfig: ClientConfig) : Interceptor {

    companion object {
        const val USER_AGENT = "User-Agent"
        const val CURRENT_TIMESTAMP = "Current-Timestamp"
        const val ACCEPT_LANGUAGE = "Accept-Language"
    }

    private fun timestamp(): String {
        return System.currentTimeMillis().toString()
    }

    private fun userAgent() = String.format(
        "%s %s (JSON) %s",
        deviceInfo(),
        sdkInfo(),
        ContextHolder.appContext.appInfo()
    )

    /**
     * A null or empty configured language falls back to English, so the header carries en.
     */
    internal fun acceptLanguage() =
        clientConfig.language?.takeIf { it.isNotEmpty() } ?: Locale.ENGLISH.language

    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest = chain.request().newBuilder()
        newRequest.addHeader(USER_AGENT, userAgent())
        // Epoch milliseconds, read at the moment the request passes through this interceptor.
        newRequest.addHeader(CURRENT_TIMESTAMP, timestamp())
        newRequest.addHeader(ACCEPT_LANGUAGE, acceptLanguage())
        return chain.proceed(newRequest.build())
    }
}
