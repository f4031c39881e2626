/*
 * Holds the authorization code or error returned when a session completes, with a status-based
 * success check.
 */
package com.ixdebex.connect.internal.features.session.models.response

import com.google.gson.annotations.SerializedName

internal data class SessionCompleteResp(
    var status: Int?,
    @SerializedName("authorization_code")
    val authorizationCode: String? = null,
    val error: String? = null,
    var requestId: String? = null
){
    fun isSuccess(): Boolean {
        // A null status means failure, as in CreateSessionResponse.
        val statusCode = status ?: return false
        return statusCode in 200..299
    }
}
