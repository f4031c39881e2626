/*
 * Gson request body pairing a client id with a public JsonWebKey, written under the snake_case
 * names client_id and public_key.
 */
package com.ixdebex.connect.internal.features.initialize.models.request

import com.ixdebex.connect.internal.features.initialize.models.response.JsonWebKey

import com.google.gson.annotations.SerializedName

internal data class RegisterRequest(
    @field:SerializedName("client_id") val clientId: String,
    @field:SerializedName("public_key") val publicKey: JsonWebKey
)
