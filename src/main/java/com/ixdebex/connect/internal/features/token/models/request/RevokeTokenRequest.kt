/*
 * Revocation body; token keeps its own name, and only clientId may be null.
 */
package com.ixdebex.connect.internal.features.token.models.request

import com.google.gson.annotations.SerializedName

internal data class RevokeTokenRequest(
    @SerializedName("client_id")
    val clientId: String?,
    val token: String
)
