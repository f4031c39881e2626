/*
 * Sends session start and completion requests through a Koin-provided Network and turns each
 * callback-based post into a suspending call that returns a Result. Both methods serialise a
 * request object with one shared Gson and post it with an optional traceParent. They then parse
 * the response body and copy the HTTP status and xRequestId onto the parsed object. An exception
 * raised while parsing or filling in the response is resumed as Result.failure instead of being
 * thrown.
 */
package com.ixdebex.connect.internal.features.session

import com.ixdebex.connect.client.ClientConfig
import com.ixdebex.connect.client.models.session.SessionRequest
import com.ixdebex.connect.internal.features.session.mapper.SessionMapper
import com.ixdebex.connect.internal.features.session.models.request.SessionCompleteReq
import com.ixdebex.connect.internal.features.session.models.request.SessionRequestEntity
import com.ixdebex.connect.internal.features.session.models.response.CreateSessionResponse
import com.ixdebex.connect.internal.features.session.models.response.SessionCompleteResp
import com.ixdebex.connect.internal.services.network.Network
import com.ixdebex.connect.internal.services.network.models.EndPoints
import com.ixdebex.connect.internal.services.network.models.NetworkResponse

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import com.google.gson.Gson
import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

internal class SessionRepository(private val clientConfig: ClientConfig) : KoinComponent {
    /**
     * Resolved on first access through SessionRepositoryInjectLambda, with no qualifier or
     * parameters and Koin's default lazy mode.
     */
    val network: Network by lazy(KoinPlatformTools.defaultLazyMode(), SessionRepositoryInjectLambda(this, null, null))
    private val gson = Gson()

    /**
     * Posts a completion request carrying the configured redirect URI; traceParent is handed to
     * post unchanged and may be null.
     */
    suspend fun complete(sessionId: String, traceParent: String? = null): Result<SessionCompleteResp> =
        suspendCoroutine { continuation ->
            val req = SessionCompleteReq(sessionId, clientConfig.redirectUri)
            // Serialised to a JsonObject tree and posted as its string form.
            val json = gson.toJsonTree(req).asJsonObject
            try {
                // Every path in the callback resumes the coroutine with a Result, so the caller
                // receives parse errors as values rather than exceptions.
                network.post(EndPoints.DoSessionComplete.endpoint, json.toString(), traceParent) { networkResponse: NetworkResponse ->
                    try {
                        val resp = gson.fromJson(networkResponse.data, SessionCompleteResp::class.java)
                        // Gson yields null for an empty body, so this assignment then throws and
                        // lands in the catch below. Status and requestId come from the HTTP
                        // response and overwrite any values in the body.
                        resp.status = networkResponse.status
                        resp.requestId = networkResponse.xRequestId
                        continuation.resume(Result.success(resp))
                    } catch (e: Exception) {
                        // An empty or malformed body, as start does.
                        continuation.resume(Result.failure(e))
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown by network.post itself.
                continuation.resume(Result.failure(e))
            }
        }

    /**
     * Same flow as complete; parsing errors inside the callback become Result.failure.
     */
    suspend fun start(sessionRequest: SessionRequest, traceParent: String? = null): Result<CreateSessionResponse> =
        suspendCoroutine { continuation ->
            val entity: SessionRequestEntity = SessionMapper.mapFromRequest(sessionRequest)
            // SessionMapper first converts the public SessionRequest into the wire entity.
            val json = gson.toJsonTree(entity).asJsonObject
            network.post(EndPoints.DoSessionStart.endpoint, json.toString(), traceParent) { networkResponse: NetworkResponse ->
                try {
                    val response = gson.fromJson(networkResponse.data, CreateSessionResponse::class.java)
                    response.status = networkResponse.status
                    response.requestId = networkResponse.xRequestId
                    continuation.resume(Result.success(response))
                } catch (e: Exception) {
                    continuation.resume(Result.failure(e))
                }
            }
        }
}
