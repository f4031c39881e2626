/*
 * Plain holder for a token response, with every field nullable and defaulting to null so any
 * subset can be built.
 */
package com.ixdebex.connect.client.models.token

/**
 * The var fields can change after construction; the val fields are fixed.
 */
data class Token(
    val status: Int? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val tokenType: String? = null,
    var scopes: List<String>? = null,
    var steps: List<String>? = null,
    val error: String? = null,
    var expiresIn: Long? = null,
    var username: String? = null,
    var email: String? = null,
    var requestId : String? = null

)
