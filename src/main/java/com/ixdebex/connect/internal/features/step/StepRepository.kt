/*
 * Drives the backend's session steps: starting a step, completing it, auto-login and skipping OTP
 * steps with a cached device token. Each public suspend function wraps the callback-based
 * network.post in suspendCoroutine and resumes once per path with a Result. Complete and skip
 * encrypt the step payload before serializing it. Every path that gets a response decrypts its
 * data field, and complete and skip also store that decrypted value in cache as the device token.
 * Status and request id from the transport are copied onto the parsed PipelineResponse before the
 * mapper builds the StepResponse.
 */
package com.ixdebex.connect.internal.features.step

import com.ixdebex.connect.client.models.step.StepResponse
import com.ixdebex.connect.internal.features.step.enums.StepType
import com.ixdebex.connect.internal.features.step.mapper.StepMapper
import com.ixdebex.connect.internal.features.step.models.request.AutologinRequest
import com.ixdebex.connect.internal.features.step.models.request.SessionStepCompleteReq
import com.ixdebex.connect.internal.features.step.models.request.SessionStepStartReq
import com.ixdebex.connect.internal.features.step.models.response.PipelineResponse
import com.ixdebex.connect.internal.services.cache.Cache
import com.ixdebex.connect.internal.services.network.Network
import com.ixdebex.connect.internal.services.network.models.EndPoints
import com.ixdebex.connect.internal.services.security.Security
import com.google.gson.Gson
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Network, Security and Cache come lazily from Koin through inject(), so they are resolved on
 * first use rather than at construction.
 */
internal class StepRepository: KoinComponent {
    val network: Network by inject()
    val security: Security by inject()
    val cache: Cache by inject()

    private val mapper = StepMapper

    val gson = Gson()

    /**
     * Used only by start: it decrypts the data field in place when present, then maps the
     * response. A decrypt exception propagates to the caller's try block.
     */
    private fun handleStartResponse(pipelineResponse: PipelineResponse): StepResponse {
        pipelineResponse.data?.let {
            pipelineResponse.data = security.decrypt(it)
        }

        return mapper.mapToResponse(pipelineResponse)
    }

    suspend fun autologin(
        sessionId: String,
        selectedAutologinMethodId: String,
        traceParent: String? = null
    ): Result<StepResponse> {
        // Posts to the complete endpoint like complete does, but sends the selected method id
        // unencrypted and does not update the cached device token.
        return suspendCoroutine { coroutine ->
            val req = AutologinRequest(sessionId, data = selectedAutologinMethodId)
            val json = gson.toJsonTree(req).asJsonObject.toString()

            network.post(
                endpoint = EndPoints.DoSessionStepComplete.endpoint,
                body = json,
                traceParent = traceParent
            ) { response ->
                try {
                    // A parse error or a decrypt error is caught below and delivered as
                    // Result.failure, so the coroutine is always resumed.
                    val responseData = gson.fromJson(response.data, PipelineResponse::class.java)

                    // These values come from the transport response and overwrite whatever the
                    // body held under the same fields.
                    responseData.status = response.status
                    responseData.requestId = response.xRequestId

                    responseData.data?.let {
                        responseData.data = security.decrypt(it)
                    }

                    coroutine.resume(Result.success(mapper.mapToResponse(responseData)))
                } catch (e: Exception) {
                    coroutine.resume(Result.failure(e))
                }
            }
        }
    }

    suspend fun complete(
        req: SessionStepCompleteReq,
        traceParent: String? = null,
        autoFillTrustedDevice: Boolean? = false
    ): Result<StepResponse> {
        return suspendCoroutine { coroutine ->
            var request = req

            // Trusted device/browser steps get a freshly generated identifier when auto-fill is requested
            if (autoFillTrustedDevice == true)
                // At this point request is still the caller's object, so a generated identifier is
                // written into req itself. Other step types keep their data even when auto-fill is
                // requested.
                if (request.stepType == StepType.TRUSTED_DEVICE.type || request.stepType == StepType.TRUSTED_BROWSER.type)
                    request.data = UUID.randomUUID().toString()

            // The payload is sent encrypted. The copy keeps the caller's object holding plain
            // data. Without a usable server key nothing is sent and the caller gets the failure.
            try {
                request = request.copy(
                    data = security.encrypt(request.data.toString())
                )
            } catch (e: Exception) {
                // resume returns Unit, so this both fails the call and leaves the lambda before
                // any network request is made.
                return@suspendCoroutine coroutine.resume(Result.failure(e))
            }

            val json = gson.toJsonTree(request).asJsonObject.toString()

            network.post(
                endpoint = EndPoints.DoSessionStepComplete.endpoint,
                body = json,
                traceParent = traceParent
            ) { response ->
                try {
                    val responseData = gson.fromJson(response.data, PipelineResponse::class.java)

                    responseData.status = response.status
                    responseData.requestId = response.xRequestId

                    responseData.data?.let {
                        val decryptedData = security.decrypt(it)
                        // Any non-null decrypted payload from a completed step replaces the stored
                        // device token, including payloads from steps that are not trusted-device
                        // steps.
                        cache.saveDeviceToken(decryptedData)
                        responseData.data = decryptedData
                    }

                    coroutine.resume(Result.success(mapper.mapToResponse(responseData)))
                } catch (e: Exception) {
                    coroutine.resume(Result.failure(e))
                }
            }
        }
    }

    suspend fun skip(sessionId: String, skipType: String, traceParent: String?): Result<StepResponse> {
        return suspendCoroutine { coroutine ->
            if (skipType == StepType.PHONE_NUMBER_OTP.type || skipType == StepType.EMAIL_OTP.type) {
                // Only phone-number OTP and email OTP can be skipped, and only when a device token
                // from an earlier complete or skip is cached.
                val trustedDeviceData = cache.deviceToken

                if (trustedDeviceData != null) {
                    // The cached token becomes the step data, with skipType as the step type, and
                    // goes to the same complete endpoint.
                    val req = SessionStepCompleteReq(sessionId, skipType, trustedDeviceData)

                    val request = try {
                        req.copy(
                            data = security.encrypt(req.data.toString())
                        )
                    } catch (e: Exception) {
                        return@suspendCoroutine coroutine.resume(Result.failure(e))
                    }

                    val json = gson.toJsonTree(request).asJsonObject.toString()

                    network.post(
                        endpoint = EndPoints.DoSessionStepComplete.endpoint,
                        body = json,
                        traceParent = traceParent
                    ) { response ->
                        try {
                            val responseData = gson.fromJson(response.data, PipelineResponse::class.java)

                            responseData.status = response.status
                            responseData.requestId = response.xRequestId

                            responseData.data?.let {
                                val decryptedData = security.decrypt(it)
                                // A successful skip refreshes the cached token with the decrypted
                                // response, so the next skip sends the newest value.
                                cache.saveDeviceToken(decryptedData)
                                responseData.data = decryptedData
                            }

                            coroutine.resume(Result.success(mapper.mapToResponse(responseData)))
                        } catch (e: Exception) {
                            coroutine.resume(Result.failure(e))
                        }
                    }
                } else coroutine.resume(Result.success(StepResponse(status = 0, error = "Device is not trusted !")))
            }
            else coroutine.resume(Result.success(StepResponse(status = 0, error = "Cannot skip $skipType step.")))
        }
    }

    /**
     * The start request carries only the session id and step type, is sent unencrypted, and hands
     * decryption of the response to handleStartResponse.
     */
    suspend fun start(sessionId: String, stepType: String, traceParent: String?): Result<StepResponse> {
        return suspendCoroutine { coroutine ->
            val json = gson.toJsonTree(SessionStepStartReq(sessionId, stepType)).asJsonObject.toString()

            network.post(
                endpoint = EndPoints.DoSessionStepStart.endpoint,
                body = json,
                traceParent = traceParent
            ) { response ->
                try {
                    val responseData = gson.fromJson(response.data, PipelineResponse::class.java)

                    responseData.status = response.status
                    responseData.requestId = response.xRequestId

                    // Decryption happens inside handleStartResponse, which runs within this try,
                    // so its exceptions also become Result.failure.
                    coroutine.resume(Result.success(handleStartResponse(responseData)))
                } catch (e: Exception) {
                    coroutine.resume(Result.failure(e))
                }
            }
        }
    }
}
