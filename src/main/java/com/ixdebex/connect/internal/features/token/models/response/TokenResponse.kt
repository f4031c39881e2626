package com.ixdebex.connect.internal.features.token.models.response

import com.google.gson.annotations.SerializedName

/**
 * Data class representing the response from an OAuth/OpenID token request.
 *
 * @property status The HTTP status code of the response.
 * @property idToken The OpenID Connect ID token.
 * @property accessToken The OAuth2 access token.
 * @property expiresIn Number of seconds until the access token expires.
 * @property tokenType The type of token.
 * @property refreshToken The refresh token (if provided by the server).
 * @property scope The scope(s) granted with the token.
 * @property error An optional error message if the request failed.
 * @property requestId A unique identifier for the request.
 */
data class TokenResponse(
    var status: Int?,
    @SerializedName("id_token")
    val idToken: String? = null,
    @SerializedName("access_token")
    val accessToken: String? = null,
    @SerializedName("expires_in")
    val expiresIn: String? = null,
    @SerializedName("token_type")
    val tokenType: String? = null,
    @SerializedName("refresh_token")
    val refreshToken: String? = null,
    val scope: String? = null,
    val error: String? = null,
    var requestId: String? = null
) {

    /**
     * Creates a response carrying only a status, an error and a request identifier.
     */
    constructor(status: Int?, error: String? = null, requestId: String? = null) :
        this(status, null, null, null, null, null, null, error, requestId)

    /**
     * Returns true if the status code is in the 2xx success range.
     */
    fun isSuccess(): Boolean = status in 200..299
}
