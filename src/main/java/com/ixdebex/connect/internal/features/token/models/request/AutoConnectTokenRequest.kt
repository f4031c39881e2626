/*
 * Gson body for the auto-connect token request; SerializedName gives each field its snake_case
 * key.
 */
package com.ixdebex.connect.internal.features.token.models.request

import com.google.gson.annotations.SerializedName

internal data class AutoConnectTokenRequest(
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("session_id")
    val sessionId: String
)
