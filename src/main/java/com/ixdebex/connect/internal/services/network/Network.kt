package com.ixdebex.connect.internal.services.network

import com.ixdebex.connect.internal.services.network.models.ContentType
import com.ixdebex.connect.internal.services.network.models.NetworkResponse

/**
 * Interface to handle network requests with HTTP GET and POST methods.
 */
internal interface Network {


    /**
     * Sends an HTTP GET request to the specified [endpoint].
     *
     * @param endpoint The URL endpoint to send the request to.
     * @param callback The callback function to handle the network response.
     */
    fun get(endpoint: String, callback: (NetworkResponse) -> Unit)

    /**
     * Sends an HTTP POST request to the specified [endpoint] with the given [body].
     *
     * @param endpoint The URL endpoint to send the request to.
     * @param traceParent An optional trace parent to add to the request headers.
     * @param withAuthorization Whether or not to include an authorization header in the request.
     * @param contentType The content type of the request.
     * @param callback The callback function to handle the network response.
     */
    fun post(
        endpoint: String,
        body: String,
        traceParent: String? = null,
        withAuthorization : Boolean? = true,
        contentType: ContentType = ContentType.APPLICATION_JSON,
        callback: (NetworkResponse) -> Unit,
    )

}
