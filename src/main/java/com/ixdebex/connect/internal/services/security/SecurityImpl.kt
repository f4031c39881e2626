/*
 * Encrypts and decrypts strings with AES-GCM under a key agreed by ECDH between the client private
 * key and the server public key. It also signs ES256 JWTs and checks server ECDSA signatures.
 * Construction initializes the key agreement once. Each encrypt or decrypt call then derives the
 * AES key afresh and re-initializes the shared cipher.
 */
package com.ixdebex.connect.internal.services.security

import com.ixdebex.connect.client.ClientConfig
import com.ixdebex.connect.internal.features.initialize.models.response.JsonWebKey
import com.ixdebex.connect.internal.services.network.models.SignatureInfo
import com.ixdebex.connect.internal.services.security.manager.ClientKeysManager
import com.ixdebex.connect.internal.services.security.manager.ServerKeyManager
import com.ixdebex.connect.internal.utils.createIv
import com.ixdebex.connect.internal.utils.decodeNoWrap
import com.ixdebex.connect.internal.utils.encodeNoWrap
import com.ixdebex.connect.internal.utils.toDerSignature
import com.ixdebex.connect.internal.utils.toHash
import io.jsonwebtoken.Jwts
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class SecurityImpl : Security, KoinComponent {

    /**
     * Resolved lazily through Koin; only generateJwt reads it, for the client_id claim.
     */
    val clientConfig by inject<ClientConfig>()
    lateinit var keyAgreement: KeyAgreement

    var clientKeysManager = ClientKeysManager()
    var serverKeyManager = ServerKeyManager()

    var cipher: Cipher
    var iv: ByteArray? = null
    private var tag: ByteArray? = null

    /**
     * Runs after the field initializers above, so clientKeysManager exists when initKeyAgreements
     * reads its private key.
     */
    init {
        cipher = Cipher.getInstance( "AES/GCM/NoPadding" )
        iv = createIv( 12 )
        initKeyAgreements()
    }

    private fun initKeyAgreements(){
        keyAgreement = KeyAgreement.getInstance( "ECDH" )
        keyAgreement.init( clientKeysManager.privateKey )
    }

    override fun encrypt( value: String): String {
        val plainBytes = value.toByteArray()
        // A fresh 12-byte IV per call, since AES-GCM must not reuse an IV under one key.
        val currentIv = createIv( 12 )
        iv = currentIv

        if (currentIv.size < 12) {
            return ByteArray( 0 ).encodeNoWrap()
        }

        cipher.init( Cipher.ENCRYPT_MODE, deriveKey(), GCMParameterSpec( 128 ,currentIv ) )

        val derivedIv = cipher.iv
        val ivCopy = derivedIv.copyOf()

        val encryptedBytes = cipher.doFinal( plainBytes )

        // The JCE GCM cipher appends the 16-byte tag to the ciphertext, so the tag is the last 16
        // bytes.
        val tagStart = encryptedBytes.size - 16
        val tagLength = encryptedBytes.size - tagStart

        tag = encryptedBytes.copyOfRange(tagStart, tagStart + tagLength)
        val payload = ivCopy + encryptedBytes

        val version: Byte = 0x00
        val ivLength: Byte = 12
        val tagLengthByte: Byte = 16

        // The output is three header bytes (zero version, IV length, tag length), then IV,
        // ciphertext and tag. A 5-byte string gives 3 + 12 + 5 + 16 = 36 bytes before encoding.
        val result = byteArrayOf(version, ivLength, tagLengthByte) + payload

        return result.encodeNoWrap()
    }

    override fun decrypt( value: String ): String {

        val decodedBytes = value.decodeNoWrap()

        // Input shorter than the three header bytes yields an empty string instead of an
        // exception.
        if( decodedBytes.size < 3 ){
            return ByteArray( 0 ).decodeToString()
        }

        // Header layout: version, IV length, tag length
        val ivLength = decodedBytes[ 1 ]
        val tagLength = decodedBytes[ 2 ]

        val remainingData = decodedBytes.copyOfRange( 3, decodedBytes.size )

        // With header 0, 12, 16, bytes 3 to 14 are the IV and the rest is ciphertext plus tag. The
        // tag length of 16 becomes 128 bits in GCMParameterSpec.
        val newIv = remainingData.copyOfRange(0, ivLength.toInt())
        this.iv = newIv

        val ciphertext = remainingData.copyOfRange( ivLength.toInt(), remainingData.size )

        cipher.init( Cipher.DECRYPT_MODE, deriveKey(), GCMParameterSpec(tagLength * 8, newIv ) )
        // doFinal checks the tag and throws if the data or the derived key does not match.
        return cipher.doFinal( ciphertext ).decodeToString()

    }

    /**
     * Hashing the shared secret with SHA-256 yields a 32-byte key, which makes this AES-256. A
     * rejected server key throws, so no key is made without a shared secret.
     */
    private fun deriveKey(): SecretKey{
        val sharedSecret = generateSecret( serverKeyManager.jwkToPuk() )
            ?: throw InvalidKeyException( "The server public key was rejected" )
        val shaDigest = MessageDigest.getInstance( "SHA-256" )

        shaDigest.update( sharedSecret )
        val keyBytes = shaDigest.digest()
        return SecretKeySpec( keyBytes, 0, keyBytes.size, "AES" )
    }

    /**
     * The agreement was initialized once in init, and generateSecret resets it to that state, so
     * every call can run a new final phase. A rejected key is printed and gives null, which
     * deriveKey turns into an exception.
     */
    private fun generateSecret( publicKey: PublicKey ): ByteArray? {
        var secret: ByteArray? = null
        try {
            keyAgreement.doPhase( publicKey, true )
            secret = keyAgreement.generateSecret()
        } catch ( e: InvalidKeyException ){
            e.printStackTrace()
        }

        return secret
    }

    /**
     * Claims are in epoch seconds and last one hour: iat 1000 gives nbf 1000 and exp 4600. A
     * random nonce makes each token unique, and b_hash ties it to the given value through toHash.
     * The token is signed ES256 with the client private key, named by kid.
     */
    override fun generateJwt( value: String ): String {

        val iat = System.currentTimeMillis() / 1000
        val exp = iat + (60 * 60)
        val nbf = iat
        val nonce = UUID.randomUUID().toString()

        return Jwts.builder()
            .header()
            .keyId( clientKeysManager.keyId() )
            .type( "JWT" )
            .and()
            .claims()
            .add( "client_id", clientConfig.clientId)
            .add( "iat", iat )
            .add( "exp", exp )
            .add( "nbf", nbf )
            .add( "nonce", nonce )
            .add( "b_hash", value.toHash() )
            .and()
            .signWith( clientKeysManager.privateKey, Jwts.SIG.ES256 )
            .compact()

    }

    override fun keyToJwk(): JsonWebKey {
        return clientKeysManager.ecToJwk()
    }

    override fun signingKey(keyId: String): PublicKey {
        return serverKeyManager.getSigningKey(keyId)
    }

    override fun verifySignature(value: String, signatureInfo: SignatureInfo): Boolean {
        // The payload is lowercased before hashing, so the server must have signed the lowercased
        // text.
        val lowercasedPayload = value.lowercase()
        val bytes = lowercasedPayload.toByteArray()
        val decodedSignature = signatureInfo.signature.decodeNoWrap()
        // The JCA SHA256withECDSA verifier expects a DER-encoded signature, hence this conversion.
        val finalSignature = decodedSignature.toDerSignature()
        val publicKey = serverKeyManager.jwkToPuk()

        val ecdsaVerify = Signature.getInstance( "SHA256withECDSA" )
        ecdsaVerify.initVerify( publicKey )
        ecdsaVerify.update( bytes )

        return ecdsaVerify.verify( finalSignature )
    }
}
