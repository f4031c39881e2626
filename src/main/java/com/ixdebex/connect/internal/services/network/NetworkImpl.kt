package com.ixdebex.connect.internal.services.network

import be.b_2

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

import nd.a_2

import tc.a0_2
import tc.b0_2
import tc.c0_2
import tc.e_2
import tc.f_2
import tc.s_2
import tc.x_2
import tc.y_2

import u7.d_2

/**
 * This class is an implementation of the "Network" interface and it provides methods for making HTTP GET
 * and POST requests to a specified endpoint. The class also includes companion object constants for
 * customizing the connect, read, and write timeouts, as well as header names for the signature and X-Request-ID.
 */
internal class NetworkImpl : Network, a_2 {

    companion object {
        const val CONNECT_TIMEOUT = 30L
        const val READ_TIMEOUT = 30L
        const val WRITE_TIMEOUT = 30L

        const val SIGNATURE_HEADER = "signature"
        const val X_REQUEST_ID_HEADER = "x-request-id"
    }

    // Resolved lazily from the Koin root scope
    private val clientConfig: ClientConfig by lazy(b_2.b()) {
        getKoin().e().e().f<ClientConfig>(ClientConfig::class, null, null)
    }
    val security: Security by lazy(b_2.b()) {
        getKoin().e().e().f<Security>(Security::class, null, null)
    }
    private val gson: d_2 = d_2()

    private fun checkSignature(networkResponse: NetworkResponse, signature: String): Boolean {
        val signatureInfo = gson.j("{$signature}", SignatureInfo::class.java)
        return security.verifySignature(networkResponse.data.toString(), signatureInfo)
    }

    override fun get(endpoint: String, callback: (NetworkResponse) -> Unit) {
        val request = y_2.a_2()
            .c(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .H(READ_TIMEOUT, TimeUnit.SECONDS)
            .I(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .a(InternalInterceptors(clientConfig))
            .b()
            .w(
                a0_2.a_2()
                    .i("${clientConfig.baseUrl}$endpoint")
                    .c()
                    .b(),
            )
        request.E(object : f_2 {
            override fun onFailure(call: e_2, e: IOException) {
                callback.invoke(
                    NetworkResponse(
                        code = 0,
                        error = e.message,
                    ),
                )
            }

            override fun onResponse(call: e_2, response: c0_2) {
                val networkResponse =
                    NetworkResponse(
                        code = response.i(),
                        data = response.a()?.i(),
                        requestId = response.E().c(X_REQUEST_ID_HEADER),
                    )
                try {
                    callback.invoke(handleResponse(networkResponse))
                } catch (e: Exception) {
                    callback.invoke(
                        NetworkResponse(
                            code = 0,
                            error = e.localizedMessage,
                        ),
                    )
                }
            }
        })
    }

    fun handleResponse(networkResponse: NetworkResponse): NetworkResponse {
        if (!networkResponse.isSuccess) {
            networkResponse.error = gson.j(networkResponse.data, ServerError::class.java).error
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
        val clientBuilder = y_2.a_2()
            .c(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .H(READ_TIMEOUT, TimeUnit.SECONDS)
            .I(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .a(InternalInterceptors(clientConfig))
        val requestBuilder =
            a0_2.a_2()
                .i("${clientConfig.baseUrl}$endpoint")

        requestBuilder.g(
            when (contentType) {
                ContentType.APPLICATION_JSON -> {
                    b0_2.a.a(
                        body,
                        x_2.e.b(contentType.value),
                    )
                }
                else -> {
                    val formBody = s_2.a_2()
                    (gson.j(body, Map::class.java) as Map<*, *>)
                        .forEach { entry ->
                            formBody.a(entry.key.toString(), entry.value.toString())
                        }
                    formBody.b()
                }
            },
        )
        if (withAuthorization == true) {
            val token = security.generateJwt(body)
            clientBuilder.a(AuthorizationInterceptor(token))
        }
        clientBuilder.a(TraceParentInterceptor(traceParent))
        clientBuilder.b()
            .w(requestBuilder.b())
            .E(
                object : f_2 {
                    override fun onFailure(call: e_2, e: IOException) {
                        callback.invoke(
                            NetworkResponse(
                                code = 0,
                                error = e.message,
                            ),
                        )
                    }

                    override fun onResponse(call: e_2, response: c0_2) {
                        val networkResponse =
                            NetworkResponse(
                                code = response.i(),
                                data = response.a()?.i(),
                                requestId = response.E().c(X_REQUEST_ID_HEADER),
                            )
                        try {
                            val signature = response.E().c(SIGNATURE_HEADER)
                            callback.invoke(
                                when {
                                    signature != null -> {
                                        when {
                                            checkSignature(networkResponse, signature) ->
                                                handleResponse(networkResponse)
                                            else ->
                                                NetworkResponse(
                                                    code = 0,
                                                    error = "Invalid request Signature !",
                                                )
                                        }
                                    }
                                    else -> handleResponse(networkResponse)
                                },
                            )
                        } catch (e: Exception) {
                            callback.invoke(
                                NetworkResponse(
                                    code = 0,
                                    error = e.localizedMessage,
                                ),
                            )
                        }
                    }
                },
            )
    }
}
