/*
 * Turns the server JSON Web Keys held in the cache into Java public keys. RSA keys are looked up
 * by key id and rebuilt from their modulus and exponent. The first EC key is rebuilt from its x
 * and y coordinates on P-256. Each value goes from URL-safe Base64 to standard Base64, then to an
 * unsigned BigInteger, before a KeyFactory builds the key.
 */
package com.ixdebex.connect.internal.services.security.manager

import com.ixdebex.connect.internal.features.initialize.models.response.JsonWebKey
import com.ixdebex.connect.internal.services.cache.Cache
import com.ixdebex.connect.internal.utils.toSdkBigInteger
import com.ixdebex.connect.internal.utils.urlSafeBase64toStandardBase64
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.security.InvalidAlgorithmParameterException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.RSAPublicKeySpec

/**
 * Generates a throwaway P-256 key pair only to read the curve parameters from its public key,
 * which ECPublicKeySpec needs alongside the point.
 */
@Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class)
private fun ServerKeyManager.getSpecParams(): ECParameterSpec {
  val param = ECGenParameterSpec("secp256r1")
  val kg = KeyPairGenerator.getInstance("EC")
  kg.initialize(param)
  val kp = kg.generateKeyPair()
  val publicKey: PublicKey = kp.public

  // Cast the public key to ECPublicKey
  val ecPublicKey = publicKey as ECPublicKey
  val ecParameterSpec = ecPublicKey.params
  return ecParameterSpec
}


internal class ServerKeyManager : KoinComponent {

  val cache: Cache by inject()

  fun ecJwk(): JsonWebKey? = cache.jwks?.keys?.find { it.keyType == "EC" }

  fun getSigningKey(keyId: String): PublicKey {

    // With a predicate, first throws NoSuchElementException when no RSA key has this id, while a
    // missing key set leaves key null.
    val key = cache.jwks?.keys?.first { it.keyType == "RSA" && it.keyId == keyId }
    // Example: an exponent of AQAB decodes to the bytes 01 00 01 and becomes 65537.
    val modulus = key?.modulus?.urlSafeBase64toStandardBase64()?.toSdkBigInteger()
    val exponent = key?.exponent?.urlSafeBase64toStandardBase64()?.toSdkBigInteger()

    val rsaPublicKeySpec = RSAPublicKeySpec(modulus, exponent)
    val keyFactory = KeyFactory.getInstance("RSA")
    return keyFactory.generatePublic(rsaPublicKeySpec)
  }

  @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
  fun jwkToPuk(): PublicKey {
    // With no EC key in the cache, both coordinates end up null and the ECPoint constructor throws
    // NullPointerException.
    val key = ecJwk()
    // Extract X and Y coordinates from JSON
    val xValue = key?.x?.urlSafeBase64toStandardBase64()?.toSdkBigInteger()
    val yValue = key?.y?.urlSafeBase64toStandardBase64()?.toSdkBigInteger()

    // Create ECPoint using extracted X and Y values
    val ecPoint = ECPoint(xValue, yValue)

    // Create ECParameterSpec using the curve's parameters
    val ecParameterSpec: ECParameterSpec = getSpecParams()


    // Create ECPublicKeySpec using ECPoint and ECParameterSpec
    val ecPublicKeySpec = ECPublicKeySpec(ecPoint, ecParameterSpec)

    // Generate the public key using KeyFactory
    val keyFactory = KeyFactory.getInstance("EC")
    return keyFactory.generatePublic(ecPublicKeySpec)
  }


}
