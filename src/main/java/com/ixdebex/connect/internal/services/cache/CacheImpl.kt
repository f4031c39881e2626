/*
 * Maps each cached client value to a fixed preference key and reads or writes it through a
 * CacheManager backed by encrypted shared preferences. Every getter reads storage on each access
 * instead of holding a copy, so the latest saved value is what comes back. Objects go through Gson
 * as JSON and byte arrays through the manager's text encoding. Saving the JWKS also records when
 * it was saved.
 */
package com.ixdebex.connect.internal.services.cache

import com.ixdebex.connect.client.ClientConfig
import com.ixdebex.connect.internal.features.initialize.models.response.JsonWebKeys
import com.ixdebex.connect.internal.services.cache.manager.CacheManager

import java.security.KeyPair

import org.koin.core.component.KoinComponent

/**
 * A cache implementation that uses a CacheManager to store and retrieve various types of data using
 * shared preferences.
 */
internal class CacheImpl : Cache, KoinComponent {

    companion object {
        const val SERVER_JWKS = "server.jwks"
        /**
         * Built from SERVER_JWKS, so it resolves to "server.jwks.time".
         */
        const val SERVER_JWKS_TIME = "${SERVER_JWKS}.time"

        const val CLIENT_PUBLIC_KEY = "client.public.key"
        const val CLIENT_PRIVATE_KEY = "client.private.key"

        const val CODE_VERIFIER = "code.verifier"
        const val DEVICE_TOKEN = "device.token"

        const val CLIENT_CONFIGURATION = "client.configuration"
    }

    private val cacheManager: CacheManager = CacheManager()

    /**
     * Taken from the stored configuration, so it is null until saveConfiguration has run; no
     * separate key holds it.
     */
    override val clientId: String?
        get() = cacheManager.getObject<ClientConfig?>(CLIENT_CONFIGURATION, ClientConfig::class.java)?.clientId

    override val clientPrivateKey: ByteArray?
        get() = cacheManager.getByteArray(CLIENT_PRIVATE_KEY)

    override val clientPublicKey: ByteArray?
        get() = cacheManager.getByteArray(CLIENT_PUBLIC_KEY)

    override val codeVerifier: String?
        get() = cacheManager.getString(CODE_VERIFIER)

    override val configuration: ClientConfig?
        get() = cacheManager.getObject(CLIENT_CONFIGURATION, ClientConfig::class.java)

    override val deviceToken: String?
        get() = cacheManager.getString(DEVICE_TOKEN)

    override val jwks: JsonWebKeys?
        get() = cacheManager.getObject(SERVER_JWKS, JsonWebKeys::class.java)

    /**
     * Reads 0 when no JWKS has ever been saved, because the manager's getLong defaults to 0.
     */
    override val jwksTime: Long
        get() = cacheManager.getLong(SERVER_JWKS_TIME)


    override fun saveClientKeyPairs(keyPair: KeyPair) {
        // Both keys are stored in their encoded byte form, as two separate writes.
        cacheManager.saveByteArray(CLIENT_PRIVATE_KEY, keyPair.private.encoded)
        cacheManager.saveByteArray(CLIENT_PUBLIC_KEY, keyPair.public.encoded)
    }

    override fun saveCodeVerifier(value: String) {
        cacheManager.saveString(CODE_VERIFIER, value)
    }

    override fun saveDeviceToken(value: String) {
        cacheManager.saveString(DEVICE_TOKEN, value)
    }

    override fun saveJwks(value: JsonWebKeys) {
        cacheManager.saveObject(SERVER_JWKS, value)
        // Stamped with wall-clock milliseconds right after the keys are stored, so jwksTime tells
        // when this JWKS copy was saved.
        cacheManager.saveLong(SERVER_JWKS_TIME, System.currentTimeMillis())
    }

    override fun saveConfiguration(value: ClientConfig) {
        cacheManager.saveObject(CLIENT_CONFIGURATION, value)
    }

}
