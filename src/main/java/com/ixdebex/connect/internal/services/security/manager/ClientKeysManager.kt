/*
 * Keeps one P-256 client key pair: it restores the pair from the cache on construction, or
 * generates and caches a new one, and publishes the public half as an EC JSON Web Key. The key
 * getters read the key material back from the cache, not from the stored pair, so construction
 * must finish first. keyId hashes that public key, and ecToJwk joins the id with the key's
 * coordinates.
 */
package com.ixdebex.connect.internal.services.security.manager

import com.ixdebex.connect.internal.features.initialize.models.response.JsonWebKey
import com.ixdebex.connect.internal.services.cache.Cache
import com.ixdebex.connect.internal.utils.encodeUrlSafe
import com.ixdebex.connect.internal.utils.toCoordinates
import com.ixdebex.connect.internal.utils.toPrivateKey
import com.ixdebex.connect.internal.utils.toPublicKey
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

internal class ClientKeysManager : KoinComponent {

  val cache: Cache by inject()
  /**
   * Runs at construction, after the cache delegate above is declared, so the first instance either
   * restores the cached pair or fills the cache for the getters to read.
   */
  private var keyPair: Pair<PrivateKey?, PublicKey?> = retrieveKeys() ?: generateKeys()


  companion object {
    const val HASH_ALGORITHM = "SHA-256"
    const val ALGORITHM = "ES256"
    const val CURVE = "P-256"
    private const val CURVE_STANDARD_NAME = "secp256r1"
  }


  private fun retrieveKeys(): Pair<PrivateKey?, PublicKey?>? {
    val pair = listOf(cache.clientPrivateKey, cache.clientPublicKey)
    // Both halves must be present; a cache holding only one half counts as empty and leads to a
    // fresh pair.
    if (pair.all { it != null }) {
      return Pair(pair[0]!!.toPrivateKey(), pair[1]!!.toPublicKey())
    } else {
      // No pair has been created yet, return
      return null
    }
  }

  private val publicKey: ECPublicKey
    get() = cache.clientPublicKey?.toPublicKey() as ECPublicKey
  val privateKey: ECPrivateKey
    get() = cache.clientPrivateKey?.toPrivateKey() as ECPrivateKey

  fun generateKeys(): Pair<PrivateKey?, PublicKey?> {
    val kpg = KeyPairGenerator.getInstance("EC")
    val parameterSpec = ECGenParameterSpec(CURVE_STANDARD_NAME)
    kpg.initialize(parameterSpec)
    val keyPair = kpg.genKeyPair()
    cache.saveClientKeyPairs(keyPair)
    return Pair(keyPair.private, keyPair.public)
  }

  /**
   * Takes SHA-256 of the public key's X.509 encoding, so the 32-byte digest becomes a 43-character
   * URL-safe Base64 id without padding.
   */
  fun keyId(): String {
    val digest = MessageDigest.getInstance(HASH_ALGORITHM)
    val encodedPublicKey = publicKey.encoded
    val keyIdBytes = digest.digest(encodedPublicKey)
    return keyIdBytes.encodeUrlSafe()
  }


  fun ecToJwk(): JsonWebKey {
    val publicKey = publicKey
    return JsonWebKey(
      keyType = "EC",
      keyId = keyId(),
      algorithm = ALGORITHM,
      x = publicKey.toCoordinates().first,
      y = publicKey.toCoordinates().second,
      curve = CURVE
    )
  }

}
