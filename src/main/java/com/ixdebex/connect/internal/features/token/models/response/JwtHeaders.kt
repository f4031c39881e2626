package com.ixdebex.connect.internal.features.token.models.response

import com.google.gson.annotations.SerializedName

/**
 * Data class representing the JWT header.
 *
 * @property algorithm The algorithm used to sign the token (`alg` header).
 * @property keyId The key ID used to verify the token signature (`kid` header).
 * @property type The type of the token (`typ` header).
 */
data class JwtHeaders(
    @SerializedName("alg")
    val algorithm: String,
    @SerializedName("kid")
    val keyId: String,
    @SerializedName("typ")
    val type: String
)
