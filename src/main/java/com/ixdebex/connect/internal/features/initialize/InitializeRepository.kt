/*
 * Decides whether the client must redo its key setup and runs it when needed. initialize checks
 * the cached key set's age and whether the stored configuration matches the injected one, then
 * keyAgreement fetches the server keys and registers this instance. Network callbacks are turned
 * into suspend calls with suspendCoroutine. Results reach the caller through one callback as an
 * InitializeResponse, with status 0 and the exception message when an exception occurs.
 */
package com.ixdebex.connect.internal.features.initialize

import com.ixdebex.connect.client.ClientConfig
import com.ixdebex.connect.internal.features.initialize.models.request.RegisterRequest
import com.ixdebex.connect.internal.features.initialize.models.response.InitializeResponse
import com.ixdebex.connect.internal.features.initialize.models.response.JsonWebKeys
import com.ixdebex.connect.internal.services.cache.Cache
import com.ixdebex.connect.internal.services.network.Network
import com.ixdebex.connect.internal.services.network.models.EndPoints
import com.ixdebex.connect.internal.services.security.Security
import com.google.gson.Gson
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/***************************************************************************************************
 *
 *  Internal API
 *
 *  NOT EXPOSED TO END USERS
 *
 **************************************************************************************************/
internal class InitializeRepository : KoinComponent {

    companion object {
        /**
         * Read as days by isJwkObsolete.
         */
        private const val REFRESH_DURATION = 10L
    }

    private val configuration: ClientConfig by inject()
    val cache: Cache by inject()
    private val network: Network by inject()
    private val security: Security by inject()

    suspend fun initialize(force: Boolean? = null, callback: (InitializeResponse) -> Unit) {
        // Any one trigger runs the full exchange; otherwise the caller gets status 200 with no
        // network traffic.
        if (isJwkObsolete() || isConfigObsolete() || force == true) {
            keyAgreement(callback)
        } else {
            callback(InitializeResponse(200))
        }
    }

    fun isConfigObsolete(): Boolean {
        // The configuration is cached here only after a successful registration, so a changed or
        // never-registered configuration keeps this true and the next initialize retries.
        return cache.configuration != configuration
    }

    fun isJwkObsolete(): Boolean {
        // Example: keys cached 11 days ago give 11 > 10, so they are refetched; the comparison is
        // strict.
        return cache.jwks == null || System.currentTimeMillis() - cache.jwksTime > TimeUnit.DAYS.toMillis(REFRESH_DURATION)
    }

    suspend fun keyAgreement(callback: (InitializeResponse) -> Unit) {

        val keys = getKeys()
        if (keys.isSuccess) {
            keys.getOrThrow().also {
                // A failed key request is passed straight back, and registration is skipped.
                if (!it.isSuccess()) return callback(it)
                val register = registerInstance()
                if (register.isSuccess) callback(register.getOrThrow())
                register.exceptionOrNull()?.also { callback(InitializeResponse(0, it.localizedMessage)) }
            }
        }
        keys.exceptionOrNull()?.also {
            callback(InitializeResponse(0, it.localizedMessage))
        }
    }

    suspend fun getKeys(): Result<InitializeResponse> {
        // Result here is always success. A failed request is reported only through the
        // InitializeResponse status, and keyAgreement then answers with it without registering.
        return Result.success(suspendCoroutine { continuation ->
            network.get(EndPoints.ServerParameters.endpoint) {
                if (it.isSuccess) {
                    // Keys are cached only on a successful response.
                    cache.saveJwks(Gson().fromJson(it.data, JsonWebKeys::class.java)!!)
                }
                continuation.resume(it.toInitializeResponse())
            }
        })
    }

    suspend fun registerInstance(): Result<InitializeResponse> {
        return Result.success(suspendCoroutine { continuation ->
            val body = Gson().toJsonTree(
                RegisterRequest(
                    configuration.clientId,
                    security.keyToJwk()
                )
            ).asJsonObject.toString()
            // Sent without authorization, the body carries the client id and this instance's key
            // as a JWK.
            network.post(EndPoints.DoAppInstanceRegister.endpoint, body, withAuthorization = false) {
                if (it.isSuccess) {
                    cache.saveConfiguration(configuration)
                }
                continuation.resume(it.toInitializeResponse())
            }
        })
    }
}
