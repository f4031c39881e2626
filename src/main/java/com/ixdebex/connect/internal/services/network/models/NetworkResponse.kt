/*
 * Carries one HTTP exchange's status, body text, error text and request id, and treats status 200
 * to 299 as success.
 */
package com.ixdebex.connect.internal.services.network.models

import com.ixdebex.connect.internal.features.initialize.models.response.InitializeResponse

internal data class NetworkResponse(
    var status: Int,
    var data: String? = null,
    var error: String? = null,
    var xRequestId: String? = null
) {
    val isSuccess: Boolean
        get() = status in 200..299

    /**
     * Copies only status, error and request id; the body text is dropped.
     */
    fun toInitializeResponse(): InitializeResponse{
        return InitializeResponse(
            status = status,
            error = error,
            requestId = xRequestId
        )
    }

}
