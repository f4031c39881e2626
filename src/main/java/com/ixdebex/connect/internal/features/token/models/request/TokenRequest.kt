package com.ixdebex.connect.internal.features.token.models.request

import com.google.gson.annotations.SerializedName

/**
 * Exchanges an authorization code; codeVerifier is the PKCE verifier whose hash the session sent.
 */
internal data class TokenRequest(
    @SerializedName("redirect_uri")
    val redirectUri: String,
    val code: String,
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("code_verifier")
    val codeVerifier: String
)
