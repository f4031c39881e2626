/*
 * Exchanges authorization codes and refresh tokens for tokens, revokes tokens and fetches
 * auto-connect tokens. Each call POSTs a Gson-serialized request through the injected Network and
 * bridges its callback into a suspend function with suspendCoroutine. Token responses from
 * successful calls go through parseToken. parseToken maps the response and, when the ID token's
 * signature verifies against the key that Security returns for the header's key id, copies claims
 * onto the Token. A non-success HTTP status still resumes with Result.success carrying the mapped
 * response; Result.failure comes only from exceptions thrown while handling the reply.
 */
package com.ixdebex.connect.internal.features.token

import com.ixdebex.connect.client.ClientConfig
import com.ixdebex.connect.client.models.token.Token
import com.ixdebex.connect.internal.features.token.models.mapper.TokenMapper
import com.ixdebex.connect.internal.features.token.models.request.AutoConnectTokenRequest
import com.ixdebex.connect.internal.features.token.models.request.RefreshTokenRequest
import com.ixdebex.connect.internal.features.token.models.request.RevokeTokenRequest
import com.ixdebex.connect.internal.features.token.models.request.TokenRequest
import com.ixdebex.connect.internal.features.token.models.response.AutoConnectTokenResp
import com.ixdebex.connect.internal.features.token.models.response.JwtClaims
import com.ixdebex.connect.internal.features.token.models.response.JwtHeaders
import com.ixdebex.connect.internal.features.token.models.response.RevokeTokenResp
import com.ixdebex.connect.internal.features.token.models.response.TokenResponse
import com.ixdebex.connect.internal.services.cache.Cache
import com.ixdebex.connect.internal.services.network.Network
import com.ixdebex.connect.internal.services.network.models.ContentType
import com.ixdebex.connect.internal.services.network.models.EndPoints
import com.ixdebex.connect.internal.services.security.Security
import com.ixdebex.connect.internal.utils.decodeUrlSafe
import com.google.gson.Gson
import io.jsonwebtoken.Jwts
import java.security.PublicKey
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class TokenRepository(private val clientConfig: ClientConfig) : KoinComponent {

    /**
     * Koin's inject() resolves these lazily on first access, so the Koin graph must provide them
     * before any request method runs.
     */
    val network: Network by inject()
    val cache: Cache by inject()
    val security: Security by inject()

    private val gson = Gson()
    private val mapper = TokenMapper

    /**
     * Unlike refresh, the code verifier comes from the shared Cache rather than a parameter and is
     * sent as its toString() text.
     */
    suspend fun get(code: String, traceParent: String?): Result<Token> = suspendCoroutine { continuation ->
        val tokenRequest = TokenRequest(
            redirectUri = clientConfig.redirectUri,
            code = code,
            clientId = clientConfig.clientId,
            codeVerifier = cache.codeVerifier.toString()
        )
        // Gson uses the request's serialized field names as the JSON keys.
        val jsonObject = gson.toJsonTree(tokenRequest).asJsonObject
        val jsonString = jsonObject.toString()
        network.post(
            endpoint = EndPoints.GetToken.endpoint,
            body = jsonString,
            traceParent = traceParent,
            contentType = ContentType.FORM_URL_ENCODED
        ) { res ->
            try {
                // status and requestId come from the transport rather than the body, so they are
                // written after deserialization and replace any parsed values.
                val response = gson.fromJson(res.data, TokenResponse::class.java)
                response.status = res.status
                response.requestId = res.xRequestId
                // The error branch skips ID token parsing, so the Token only carries what the
                // mapper derives from the error response.
                if (res.isSuccess) {
                    val token = parseToken(response)
                    continuation.resume(Result.success(token))
                } else {
                    val token = mapper.mapFromResponse(response)
                    continuation.resume(Result.success(token))
                }
            } catch (error: Exception) {
                // Catches malformed JSON as well as exceptions from parseToken and jwtClaims, so
                // the coroutine is still resumed.
                continuation.resume(Result.failure(error))
            }
        }
    }

    // Splits a JWT into its three parts, or null when it is malformed.
    private fun segments(jwt: String): List<String>? {
        val list = jwt.split(".")
        // For example "a.b.c" gives three parts, while "a.b" or "a.b.c.d" gives null; "a.b." still
        // gives three parts, the last one empty.
        return if (list.size != 3) null else list
    }

    /**
     * Returns true only when the header decodes, a key is found for its key id, the signature
     * verifies and expiry and not-before checks pass with 60 seconds of leeway. Any exception,
     * including a failed key lookup, is printed and turned into false.
     */
    fun isValidIdToken(idToken: String): Boolean {
        try {
            val headers = jwtHeaders(idToken) ?: return false
            val publicKey: PublicKey = security.signingKey(headers.keyId)
            Jwts.parser()
                .clockSkewSeconds(60)
                .verifyWith(publicKey)
                .build()
                .parseSignedClaims(idToken)
            return true
        } catch (error: Exception) {
            error.printStackTrace()
        }
        return false
    }

    /**
     * Repeats the full verification instead of trusting a prior isValidIdToken call, and lets
     * exceptions propagate to the caller; get and refresh convert them into Result.failure.
     */
    fun jwtClaims(idToken: String): JwtClaims? {
        val headers = jwtHeaders(idToken)
        if (headers != null) {
            val publicKey = security.signingKey(headers.keyId)
            val payload = Jwts.parser()
                .clockSkewSeconds(60)
                .verifyWith(publicKey)
                .build()
                .parseSignedClaims(idToken)
                .payload
            // The verified Claims map is round-tripped through JSON so Gson can bind it to the
            // JwtClaims fields.
            val payloadJSON = gson.toJson(payload)
            return gson.fromJson(payloadJSON, JwtClaims::class.java)
        }
        return null
    }

    /**
     * Reads the header without any signature check, because the key id is needed to choose the
     * verification key first. It returns null only on a wrong segment count; bad Base64 or JSON
     * throws.
     */
    fun jwtHeaders(idToken: String): JwtHeaders? {
        val segments = segments(idToken) ?: return null
        val header = segments.first()
        val decodedHeader = header.decodeUrlSafe()
        val headerJSON = decodedHeader.toString(Charsets.UTF_8)
        return gson.fromJson(headerJSON, JwtHeaders::class.java)
    }

    fun parseToken(response: TokenResponse): Token {
        val token = mapper.mapFromResponse(response)
        val idToken = response.idToken
        // A missing or unverifiable ID token leaves the mapper's values in place rather than
        // failing.
        if (idToken != null && isValidIdToken(idToken)) {
            val idTokenClaims = jwtClaims(idToken)
            if (idTokenClaims != null) {
                token.steps = idTokenClaims.authMethods
                // Overwrites the mapper's lifetime with the token's own span, for example iat 1000
                // and exp 4600 give 3600, in the seconds used by JWT numeric dates.
                token.expiresIn = idTokenClaims.exp - idTokenClaims.iat
                token.username = idTokenClaims.username
                token.email = idTokenClaims.email
            }
        }
        return token
    }

    suspend fun refresh(clientId: String, refreshToken: String, traceParent: String?): Result<Token> =
        suspendCoroutine { continuation ->
            val refreshTokenRequest = RefreshTokenRequest(
                clientId = clientId,
                refreshToken = refreshToken
            )
            // A fresh Gson with default settings serializes the same as the shared field.
            val jsonObject = Gson().toJsonTree(refreshTokenRequest).asJsonObject
            val jsonString = jsonObject.toString()
            network.post(
                endpoint = EndPoints.GetToken.endpoint,
                body = jsonString,
                traceParent = traceParent,
                contentType = ContentType.FORM_URL_ENCODED
            ) { res ->
                try {
                    val response = Gson().fromJson(res.data, TokenResponse::class.java)
                    response.status = res.status
                    response.requestId = res.xRequestId
                    // Same status handling as get: only a success response is checked for an ID
                    // token.
                    if (res.isSuccess) {
                        val token = parseToken(response)
                        continuation.resume(Result.success(token))
                    } else {
                        val token = mapper.mapFromResponse(response)
                        continuation.resume(Result.success(token))
                    }
                } catch (error: Exception) {
                    continuation.resume(Result.failure(error))
                }
            }
        }

    /**
     * clientId may be null, and Gson by default leaves null fields out of the JSON.
     */
    suspend fun revoke(clientId: String?, token: String, traceParent: String?): Result<RevokeTokenResp> =
        suspendCoroutine { continuation ->
            val revokeTokenRequest = RevokeTokenRequest(
                clientId = clientId,
                token = token
            )
            val jsonObject = Gson().toJsonTree(revokeTokenRequest).asJsonObject
            val jsonString = jsonObject.toString()
            network.post(
                endpoint = EndPoints.RevokeToken.endpoint,
                body = jsonString,
                traceParent = traceParent,
                contentType = ContentType.FORM_URL_ENCODED
            ) { res ->
                try {
                    // The body is never parsed; the result is built only from the transport's
                    // status, error and request id.
                    val response = RevokeTokenResp(
                        status = res.status,
                        error = res.error,
                        requestId = res.xRequestId
                    )
                    continuation.resume(Result.success(response))
                } catch (err: Exception) {
                    continuation.resume(Result.failure(err))
                }
            }
        }

    suspend fun autoconnect(
        clientId: String,
        userId: String,
        deviceId: String,
        sessionId: String,
        traceParent: String?
    ): Result<AutoConnectTokenResp> =
        suspendCoroutine { continuation ->
            val autoConnectTokenRequest = AutoConnectTokenRequest(
                clientId = clientId,
                userId = userId,
                deviceId = deviceId,
                sessionId = sessionId
            )
            val jsonObject = Gson().toJsonTree(autoConnectTokenRequest).asJsonObject
            val jsonString = jsonObject.toString()
            // No contentType is passed, so Network's default applies instead of form encoding.
            network.post(
                endpoint = EndPoints.GetAutoConnectToken.endpoint,
                body = jsonString,
                traceParent = traceParent
            ) { res ->
                try {
                    // The auto-connect response is returned as parsed, without going through
                    // parseToken, whatever the status.
                    val response = Gson().fromJson(res.data, AutoConnectTokenResp::class.java)
                    response.status = res.status
                    response.requestId = res.xRequestId
                    continuation.resume(Result.success(response))
                } catch (err: Exception) {
                    continuation.resume(Result.failure(err))
                }
            }
        }
}
