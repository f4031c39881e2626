// Stand-in for the Android Keystore, a device facility that Robolectric lacks: an in-memory JCA
// provider named "AndroidKeyStore" with a KeyStore (aliases to keys) and an AES KeyGenerator, so
// that the real androidx.security MasterKey and EncryptedSharedPreferences run on it.
package com.ixdebex.stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory Android Keystore stand-in") {

    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = storedKeys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * The current time on each call, unlike the Android Keystore, which gives the entry's
         * creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (storedKeys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            storedKeys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            storedKeys.remove(alias)
        }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(storedKeys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = storedKeys.containsKey(alias)
        override fun engineSize(): Int = storedKeys.size
        override fun engineIsKeyEntry(alias: String): Boolean = storedKeys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /**
     * Reads the alias and the size from the KeyGenParameterSpec by reflection: the spec's class
     * comes from Robolectric's sandbox class loader, so a cast would fail.
     */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var sizeInBits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")
        override fun engineInit(keySize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")
        /**
         * Reads only the alias and size; purposes, block modes and paddings are ignored, unlike
         * the Android Keystore, which enforces them on use.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (size > 0) sizeInBits = size
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(sizeInBits / 8).also { random.nextBytes(it) }
            // A plain SecretKeySpec exposes its bytes through getEncoded; Android Keystore keys
            // keep their material inside the keystore.
            return SecretKeySpec(bytes, "AES").also { storedKeys[checkNotNull(alias)] = it }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val storedKeys = ConcurrentHashMap<String, Key>()

        /** Adds the provider once; later calls find it registered and do nothing. */
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
