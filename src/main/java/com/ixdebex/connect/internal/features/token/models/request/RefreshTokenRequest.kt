/*
 * Gson body of a refresh grant, sent as client_id and refresh_token.
 */
package com.ixdebex.connect.internal.features.token.models.request

import com.google.gson.annotations.SerializedName

internal data class RefreshTokenRequest(
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("refresh_token")
    val refreshToken: String
)
