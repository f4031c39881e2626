package com.ixdebex.connect.internal.features.initialize.models.response

import v7.c_2

data class JsonWebKey(
    @field:c_2("kty") val keyType: String,
    val use: String?,
    @field:c_2("kid") val keyId: String,
    @field:c_2("alg") val algorithm: String,
    @field:c_2("e") val exponent: String?,
    @field:c_2("n") val modulus: String?,
    val x: String?,
    val y: String?,
    @field:c_2("crv") val curve: String?,
) {
    /**
     * RSA-style key: exponent and modulus are set, while x, y, curve and use are null.
     */
    internal constructor(
        keyType: String,
        keyId: String,
        algorithm: String,
        exponent: String,
        modulus: String
    ) : this(keyType, null, keyId, algorithm, exponent, modulus, null, null, null)

    /**
     * Elliptic-curve key: x, y and curve are set, while exponent, modulus and use are null.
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
