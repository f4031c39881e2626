package com.ixdebex.connect.internal.features.token.models.response

import com.google.gson.annotations.SerializedName

/**
 * Data class representing the response from an auto-connect token request.
 *
 * @property status The HTTP status code of the response.
 * @property expiresIn The number of seconds until the token expires.
 * @property tokenType The type of token issued.
 * @property autoconnectToken The auto-connect token string.
 * @property error Error message, if any.
 * @property requestId Optional request identifier.
 */
data class AutoConnectTokenResp(
    var status: Int? = null,

    @SerializedName("expires_in")
    val expiresIn: Int? = null,

    @SerializedName("token_type")
    val tokenType: String? = null,

    @SerializedName("autoconnect_token")
    val autoconnectToken: String? = null,

    val error: String? = null,
    var requestId: String? = null
) {

    /**
     * Determines whether the response represents a successful request.
     *
     * @return `true` if the status code is in the successful range (200–299); `false` otherwise.
     */
    fun isSuccess(): Boolean = status in 200..299
}
