/*
 * Bundles the inputs for starting a session; accessToken and providerName default to null when
 * left out.
 */
package com.ixdebex.connect.client.models.session

data class SessionRequest(
    val clientId: String,
    val redirectUri: String,
    val scopes: List<String>,
    val tenant: String,
    val accessToken: String? = null,
    val providerName: String? = null,
)
