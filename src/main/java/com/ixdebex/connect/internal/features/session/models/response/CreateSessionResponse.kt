/*
 * Holds the parsed reply to session creation: session id, next pipeline step and external
 * providers, plus mutable status, error and request id fields.
 */
package com.ixdebex.connect.internal.features.session.models.response

import com.ixdebex.connect.internal.features.step.models.response.AuthenticationPipelineStepInfo
import com.google.gson.annotations.SerializedName

data class CreateSessionResponse(
    var status: Int? = null,
    @SerializedName("session_id")
    val sessionId: String? = null,
    @SerializedName("next_step")
    val nextStep: AuthenticationPipelineStepInfo? = null,
    @SerializedName("external_providers")
    val externalProviders: List<String>? = null,
    var error: String? = null,
    var requestId: String? = null,
) {
    fun isSuccess(): Boolean {
        // A missing status means failure; only 200 through 299 succeed, so 204 passes and 301
        // fails.
        val statusCode = status ?: return false
        return statusCode in 200..299
    }
}
