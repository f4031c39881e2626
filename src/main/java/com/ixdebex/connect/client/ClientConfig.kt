/*
 * Bundles the client settings; language defaults to the English language code and lastDigits to 2.
 */
package com.ixdebex.connect.client

import java.util.Locale

data class ClientConfig(
    var baseUrl: String,
    val clientId: String,
    val accessToken: String? = null,
    val redirectUri: String,
    val scopes: List<String>,
    val tenant: String,
    var language: String? = Locale.ENGLISH.language,
    val lastDigits: Int? = 2,
)
