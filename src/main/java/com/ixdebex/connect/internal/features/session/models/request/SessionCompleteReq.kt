/*
 * Pairs a session id with a redirect URI under snake_case JSON keys.
 */
package com.ixdebex.connect.internal.features.session.models.request

import com.google.gson.annotations.SerializedName

internal data class SessionCompleteReq(
    @SerializedName("session_id")
    val sessionId: String?,
    @SerializedName("redirect_uri")
    val redirectUri: String?
)
