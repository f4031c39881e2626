package com.ixdebex.connect.internal.features.token.models.response

/**
 * Data class representing the response from a token revocation request.
 *
 * @property status The HTTP status code of the response.
 * @property error Error message, if any.
 * @property requestId Optional request identifier.
 */
data class RevokeTokenResp(
    val status: Int?,
    var error: String? = null,
    val requestId: String? = null
) {

    /**
     * Determines whether the response represents a successful request.
     *
     * @return `true` if the status code is in the successful range (200–299); `false` otherwise.
     */
    fun isSuccess(): Boolean = status in 200..299
}
