package com.ixdebex.connect.internal.services.cache

import com.ixdebex.connect.client.ClientConfig
import com.ixdebex.connect.internal.features.initialize.models.response.JsonWebKeys

import java.security.KeyPair

/**
 * A cache interface used to store and retrieve various types of data associated with a client.
 */
internal interface Cache {
    val clientPublicKey: ByteArray?
    val clientPrivateKey: ByteArray?
    val clientId: String?
    val codeVerifier: String?
    val deviceToken: String?
    val jwks: JsonWebKeys?
    val jwksTime: Long
    val configuration : ClientConfig?

    fun saveClientKeyPairs(keyPair: KeyPair)
    fun saveCodeVerifier(value: String)
    fun saveDeviceToken(value: String)
    fun saveJwks(value: JsonWebKeys)
    fun saveConfiguration(value : ClientConfig)
}
