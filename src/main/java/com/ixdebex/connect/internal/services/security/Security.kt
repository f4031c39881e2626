/*
 * Declares the crypto operations the rest of the code relies on: string encryption and decryption,
 * signed JWT creation, client key export as a JWK, server key lookup and server signature checks.
 */
package com.ixdebex.connect.internal.services.security

import com.ixdebex.connect.internal.features.initialize.models.response.JsonWebKey
import com.ixdebex.connect.internal.services.network.models.SignatureInfo
import java.security.PublicKey

internal interface Security {
    fun encrypt( value: String ): String
    fun decrypt( value: String ): String

    fun generateJwt( value: String ): String

    fun keyToJwk(): JsonWebKey
    fun signingKey( keyId: String ): PublicKey

    fun verifySignature( value: String, signatureInfo: SignatureInfo ): Boolean

}
