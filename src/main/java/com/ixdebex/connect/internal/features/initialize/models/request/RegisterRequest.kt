package com.ixdebex.connect.internal.features.initialize.models.request

import com.ixdebex.connect.internal.features.initialize.models.response.JsonWebKey

import v7.c_2

/**
 * Pairs the client id with the public key it registers, as a JWK.
 */
internal data class RegisterRequest(
    @field:c_2("client_id") val clientId: String,
    @field:c_2("public_key") val publicKey: JsonWebKey
)
