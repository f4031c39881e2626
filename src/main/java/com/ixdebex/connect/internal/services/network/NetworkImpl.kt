/*
 * Sends GET and POST requests to paths under the configured base URL with OkHttp and reports every
 * outcome to a callback as a NetworkResponse. Each request builds its own OkHttpClient with
 * 30-second timeouts and the internal interceptors. POST can add a JWT authorization interceptor
 * and always adds a trace-parent interceptor. handleResponse fills the error from the server's
 * error body on failure, and a POST response carrying a signature header must pass verification
 * through Security first. Transport failures, rejected signatures and parse exceptions all come
 * back with status 0 and a message.
 */
package com.ixdebex.connect.internal.services.network

import com.ixdebex.connect.client.ClientConfig
import com.ixdebex.connect.internal.services.network.interceptors.AuthorizationInterceptor
import com.ixdebex.connect.internal.services.network.interceptors.InternalInterceptors
import com.ixdebex.connect.internal.services.network.interceptors.TraceParentInterceptor
import com.ixdebex.connect.internal.services.network.models.ContentType
import com.ixdebex.connect.internal.services.network.models.NetworkResponse
import com.ixdebex.connect.internal.services.network.models.ServerError
import com.ixdebex.connect.internal.services.network.models.SignatureInfo
import com.ixdebex.connect.internal.services.security.Security

import java.io.IOException
import java.util.concurrent.TimeUnit

import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

/**
 * This class is an implementation of the "Network" interface and it provides methods for making HTTP GET
 * and POST requests to a specified endpoint. The class also includes companion object constants for
 * customizing the connect, read, and write timeouts, as well as header names for the signature and X-Request-ID.
 */
internal class NetworkImpl : Network, KoinComponent {

    companion object {
        /**
         * All three timeouts are in seconds, applied through TimeUnit.SECONDS when each client is
         * built.
         */
        const val CONNECT_TIMEOUT = 30L
        const val READ_TIMEOUT = 30L
        const val WRITE_TIMEOUT = 30L

        const val SIGNATURE_HEADER = "signature"
        const val X_REQUEST_ID_HEADER = "x-request-id"
    }

    // Resolved lazily from the Koin root scope
    private val clientConfig: ClientConfig by lazy(KoinPlatformTools.defaultLazyMode()) {
        // ClientConfig must be registered in Koin before the first request, since that is when it
        // is first looked up; its baseUrl prefixes every endpoint.
        getKoin().scopeRegistry.rootScope.get<ClientConfig>(ClientConfig::class, null, null)
    }
    val security: Security by lazy(KoinPlatformTools.defaultLazyMode()) {
        getKoin().scopeRegistry.rootScope.get<Security>(Security::class, null, null)
    }
    private val gson: Gson = Gson()

    private fun checkSignature(networkResponse: NetworkResponse, signature: String): Boolean {
        // The header value is wrapped in braces before parsing, so it is read as the members of a
        // JSON object; verification then runs over the body text.
        val signatureInfo = gson.fromJson("{$signature}", SignatureInfo::class.java)
        return security.verifySignature(networkResponse.data.toString(), signatureInfo)
    }

    override fun get(endpoint: String, callback: (NetworkResponse) -> Unit) {
        // A new client is built per call, so nothing is shared between requests except the
        // configuration.
        val request = OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(InternalInterceptors(clientConfig))
            .build()
            .newCall(
                Request.Builder()
                    .url("${clientConfig.baseUrl}$endpoint")
                    .get()
                    .build(),
            )
        // OkHttp runs these callbacks on its own worker threads, not the caller's thread.
        request.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Status 0 marks a request that got no HTTP response, with the IOException message
                // as the error.
                callback.invoke(
                    NetworkResponse(
                        status = 0,
                        error = e.message,
                    ),
                )
            }

            override fun onResponse(call: Call, response: Response) {
                val networkResponse =
                    NetworkResponse(
                        status = response.code,
                        data = response.body?.string(),
                        xRequestId = response.headers[X_REQUEST_ID_HEADER],
                    )
                // Unlike post, GET responses are never signature-checked; a failed response whose
                // body Gson cannot parse as a ServerError ends up in the catch below.
                try {
                    callback.invoke(handleResponse(networkResponse))
                } catch (e: Exception) {
                    callback.invoke(
                        NetworkResponse(
                            status = 0,
                            error = e.localizedMessage,
                        ),
                    )
                }
            }
        })
    }

    fun handleResponse(networkResponse: NetworkResponse): NetworkResponse {
        // Only failed responses are parsed; for them the body must be ServerError JSON, and its
        // error replaces the response's error field. Successful responses pass through unchanged.
        if (!networkResponse.isSuccess) {
            networkResponse.error = gson.fromJson(networkResponse.data, ServerError::class.java).error
        }
        return networkResponse
    }

    override fun post(
        endpoint: String,
        body: String,
        traceParent: String?,
        withAuthorization: Boolean?,
        contentType: ContentType,
        callback: (NetworkResponse) -> Unit,
    ) {
        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(InternalInterceptors(clientConfig))
        val requestBuilder =
            Request.Builder()
                .url("${clientConfig.baseUrl}$endpoint")

        // JSON bodies are sent as they are; every other content type turns the body into a form
        // with one field per top-level JSON member.
        requestBuilder.post(
            when (contentType) {
                ContentType.APPLICATION_JSON -> {
                    body.toRequestBody(
                        contentType.value.toMediaType(),
                    )
                }
                else -> {
                    val formBody = FormBody.Builder()
                    // Values are converted with toString, so a JSON number such as 5, which Gson
                    // reads into a raw Map as a Double, is sent as 5.0.
                    gson.fromJson(body, Map::class.java)
                        .forEach { entry ->
                            formBody.add(entry.key.toString(), entry.value.toString())
                        }
                    formBody.build()
                }
            },
        )
        // Only an explicit true adds authorization; null and false both skip it. The token is
        // generated from the raw body string, before any form conversion.
        if (withAuthorization == true) {
            val token = security.generateJwt(body)
            clientBuilder.addInterceptor(AuthorizationInterceptor(token))
        }
        // Added whether or not traceParent is null.
        clientBuilder.addInterceptor(TraceParentInterceptor(traceParent))
        clientBuilder.build()
            .newCall(requestBuilder.build())
            .enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        callback.invoke(
                            NetworkResponse(
                                status = 0,
                                error = e.message,
                            ),
                        )
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val networkResponse =
                            NetworkResponse(
                                status = response.code,
                                data = response.body?.string(),
                                xRequestId = response.headers[X_REQUEST_ID_HEADER],
                            )
                        try {
                            // The signature is checked against the body before handleResponse, so
                            // a failed check returns status 0 with the fixed message instead of
                            // the server's status; a response without the header goes straight to
                            // handleResponse.
                            val signature = response.headers[SIGNATURE_HEADER]
                            callback.invoke(
                                when {
                                    signature != null -> {
                                        when {
                                            checkSignature(networkResponse, signature) ->
                                                handleResponse(networkResponse)
                                            else ->
                                                NetworkResponse(
                                                    status = 0,
                                                    error = "Invalid request Signature !",
                                                )
                                        }
                                    }
                                    else -> handleResponse(networkResponse)
                                },
                            )
                        } catch (e: Exception) {
                            // Catches exceptions from signature parsing, verification or
                            // error-body parsing and reports them as status 0.
                            callback.invoke(
                                NetworkResponse(
                                    status = 0,
                                    error = e.localizedMessage,
                                ),
                            )
                        }
                    }
                },
            )
    }
}
