/*
 * Holds a status code, optional error text and optional request id; the one-argument constructor
 * leaves both optional fields null.
 */
package com.ixdebex.connect.internal.features.initialize.models.response

data class InitializeResponse(
    val status: Int?,
    val error: String?,
    val requestId: String? = null
) {
    constructor(status: Int) : this(status, null, null)

    // Any 2xx status counts as success
    fun isSuccess(): Boolean = status != null && status in 200..299
}
