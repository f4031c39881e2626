package com.ixdebex.connect.internal.features.token.models.response

import com.google.gson.annotations.SerializedName

/**
 * Data class representing the claims extracted from a JWT.
 *
 * @property issuer The issuer of the token (`iss` claim).
 * @property nbf The "not before" timestamp (`nbf` claim).
 * @property iat The "issued at" timestamp (`iat` claim).
 * @property exp The "expiration" timestamp (`exp` claim).
 * @property audience The intended audience(s) of the token (`aud` claim), if present.
 * @property tenant Custom tenant claim.
 * @property username The username associated with the token.
 * @property email The email address of the user (optional).
 * @property authMethods The authentication method reference(s) (`amr` claim).
 * @property isEmailVerified Whether the user's email has been verified (`email_verified` claim).
 */
data class JwtClaims(
    @SerializedName("iss")
    val issuer: String,
    val nbf: Long,
    val iat: Long,
    val exp: Long,
    @SerializedName("aud")
    val audience: List<String>? = null,
    val tenant: String? = null,
    val username: String? = null,
    val email: String? = null,
    @SerializedName("amr")
    val authMethods: List<String>? = null,
    @SerializedName("email_verified")
    val isEmailVerified: Boolean? = null
)
