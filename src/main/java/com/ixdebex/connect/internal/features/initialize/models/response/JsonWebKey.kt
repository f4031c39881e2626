/*
 * A JSON Web Key that Gson maps to the standard short member names; its nullable fields cover both
 * RSA keys (e, n) and elliptic-curve keys (x, y, crv).
 */
package com.ixdebex.connect.internal.features.initialize.models.response

import com.google.gson.annotations.SerializedName

data class JsonWebKey(
    @field:SerializedName("kty") val keyType: String,
    val use: String?,
    @field:SerializedName("kid") val keyId: String,
    @field:SerializedName("alg") val algorithm: String,
    @field:SerializedName("e") val exponent: String?,
    @field:SerializedName("n") val modulus: String?,
    val x: String?,
    val y: String?,
    @field:SerializedName("crv") val curve: String?,
) {
    /**
     * RSA form: x, y, curve and use stay null.
     */
    internal constructor(
        keyType: String,
        keyId: String,
        algorithm: String,
        exponent: String,
        modulus: String
    ) : this(keyType, null, keyId, algorithm, exponent, modulus, null, null, null)

    /**
     * Elliptic-curve form: exponent, modulus and use stay null.
     */
    internal constructor(
        keyType: String,
        keyId: String,
        algorithm: String,
        x: String,
        y: String,
        curve: String
    ) : this(keyType, null, keyId, algorithm, null, null, x, y, curve)
}
