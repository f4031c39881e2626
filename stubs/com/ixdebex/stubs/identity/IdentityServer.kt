// Stand-in for the identity server, a sign-in service that is not rebuilt: a plain HTTP server on
// 127.0.0.1 that answers the endpoints the client calls, so that the client's own key exchange,
// encrypted step data, client JWTs, response signatures, PKCE and id-token checks really run.
// No user database (the username step names the user), no persistence: keys are made at start and
// state lives in memory.
package com.ixdebex.stubs.identity

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.jsonwebtoken.Jwts
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class IdentityServer(port: Int = 0) {
    private class Client(val clientId: String, val key: PublicKey)
    private class BadRequest(message: String, val status: Int = 400) : Exception(message)

    private class Session(val clientId: String, val challenge: String, val tenant: String, val scopes: List<String>) {
        var username: String? = null
        var next: String? = STEPS.first()
        val amr = mutableListOf<String>()

        fun advance(type: String) {
            amr += type
            next = STEPS.getOrNull(STEPS.indexOf(type) + 1)
        }

        fun finish(type: String) {
            amr += type
            next = null
        }
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val gson = Gson()
    private val random = SecureRandom()
    private val ecKeys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val rsaKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val clients = ConcurrentHashMap<String, Client>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val codes = ConcurrentHashMap<String, Session>()
    private val refreshTokens = ConcurrentHashMap<String, Session>()
    private val verificationIds = ConcurrentHashMap.newKeySet<String>()
    private val deviceTokens = ConcurrentHashMap.newKeySet<String>()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(): IdentityServer {
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val body = exchange.requestBody.readBytes().decodeToString()
        val (status, answer) = try {
            when {
                exchange.requestMethod == "GET" && path == ".well-known/openid-configuration/jwks" -> 200 to jwks()
                exchange.requestMethod != "POST" -> throw BadRequest("not_found", 404)
                path == "api/app-instance/register" -> register(json(body))
                else -> route(path, body, caller(exchange), exchange.requestHeaders.getFirst("Content-Type").orEmpty())
            }
        } catch (e: BadRequest) {
            e.status to mapOf("error" to e.message)
        } catch (e: Exception) {
            400 to mapOf("error" to e.toString())
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.responseHeaders.add("x-request-id", UUID.randomUUID().toString())
        exchange.responseHeaders.add("signature", "\"keyId\":\"$EC_KID\",\"signature\":\"${sign(bytes.decodeToString())}\"")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, body: String, client: Client, contentType: String): Pair<Int, Any> = when (path) {
        "api/session/start" -> json(body).let {
            val session = Session(client.clientId, it.text("code_challenge").orEmpty(), it.text("tenant").orEmpty(),
                it.getAsJsonArray("scopes")?.map { scope -> scope.asString }.orEmpty())
            val sessionId = newId()
            sessions[sessionId] = session
            200 to mapOf("session_id" to sessionId, "next_step" to step(session.next), "external_providers" to listOf("bankid"))
        }
        "api/session/step/start" -> json(body).let {
            session(it)
            val type = it.text("step_type").orEmpty()
            val data = when (type) {
                "phone_number_otp" -> PHONE_NUMBER
                "device_challenge" -> newId().also { id -> verificationIds += id }
                "external" -> gson.toJson(mapOf("protocolType" to "bankid", "challengeUrl" to "${baseUrl}external/challenge",
                    "data" to mapOf("qrData" to "bankid.${newId()}", "autoStartToken" to newId())))
                else -> null
            }
            200 to mapOf("next_step" to mapOf("type" to type, "phase" to "complete"), "encrypted_data" to data?.let { d -> encrypt(d, client.key) })
        }
        "api/session/step/complete" -> completeStep(json(body), client)
        "api/session/complete" -> session(json(body)).let {
            if (it.next != null) throw BadRequest("the session's steps are not complete")
            200 to mapOf("authorization_code" to newId().also { code -> codes[code] = it })
        }
        "connect/token" -> if (contentType.startsWith("application/json")) {
            200 to mapOf("expires_in" to 300, "token_type" to "Bearer", "autoconnect_token" to newId())
        } else token(form(body))
        "connect/revocation" -> form(body).let { form ->
            if (clients.values.none { it.clientId == form["client_id"] }) throw BadRequest("invalid_client", 401)
            refreshTokens.remove(form["token"])
            200 to emptyMap<String, Any>()
        }
        else -> throw BadRequest("not_found", 404)
    }

    private fun completeStep(request: JsonObject, client: Client): Pair<Int, Any> {
        val session = session(request)
        val type = request.text("step_type").orEmpty()
        val data = request.text("encrypted_data").orEmpty()
        // autologin sends the device challenge's id as it is; every other answer comes encrypted.
        val answer = if (type == "device_challenge") data else decrypt(data, client.key)
        if (answer.isEmpty() || answer == "null") throw BadRequest("the $type step needs an answer")
        when {
            type == "device_challenge" -> {
                if (!verificationIds.remove(answer)) throw BadRequest("unknown device verification id")
                session.finish(type)
            }
            (type == "phone_number_otp" || type == "email_otp") && !answer.all(Char::isDigit) -> {
                if (answer !in deviceTokens) throw BadRequest("unknown device token")
                session.finish(type)
            }
            type != session.next -> throw BadRequest("expected the ${session.next} step, not $type")
            else -> {
                if (type == "username") session.username = answer
                session.advance(type)
            }
        }
        val deviceToken = if (type == "trusted_device" || type == "trusted_browser") newId().also { deviceTokens += it } else null
        return 200 to mapOf("next_step" to step(session.next), "encrypted_data" to deviceToken?.let { encrypt(it, client.key) })
    }

    private fun token(form: Map<String, String>): Pair<Int, Any> {
        val code = form["code"]
        // The code grant reads only the code and code_verifier, and always hashes the verifier as
        // S256. RFC 7636 treats a challenge sent without code_challenge_method as plain, and RFC
        // 6749 has the server match the code to the client_id and redirect_uri of its request.
        val session = when {
            code != null -> codes.remove(code)?.takeIf { it.challenge == s256(form["code_verifier"].orEmpty()) }
            else -> refreshTokens[form["refresh_token"]]?.takeIf { it.clientId == form["client_id"] }
        } ?: throw BadRequest("invalid_grant")
        val now = System.currentTimeMillis() / 1000 * 1000
        // This id token has no sub claim, which OpenID Connect requires in every id token; the
        // user appears only in the custom username and email claims.
        val idToken = Jwts.builder()
            .header().keyId(RSA_KID).type("JWT").and()
            .issuer(baseUrl)
            .audience().add(session.clientId).and()
            .issuedAt(Date(now)).notBefore(Date(now)).expiration(Date(now + EXPIRES_IN * 1000))
            .claim("tenant", session.tenant)
            .claim("username", session.username)
            .claim("email", session.username?.let { "$it@example.com" })
            .claim("amr", session.amr.toList())
            .signWith(rsaKeys.private, Jwts.SIG.RS256)
            .compact()
        val refreshToken = newId().also { refreshTokens[it] = session }
        return 200 to mapOf("id_token" to idToken, "access_token" to newId(), "refresh_token" to refreshToken,
            "token_type" to "Bearer", "expires_in" to EXPIRES_IN, "scope" to session.scopes.joinToString(" "))
    }

    private fun register(request: JsonObject): Pair<Int, Any> {
        val jwk = request.getAsJsonObject("public_key")
        val point = ECPoint(unsigned(jwk.text("x")), unsigned(jwk.text("y")))
        val key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, (ecKeys.public as ECPublicKey).params))
        clients[jwk.text("kid").orEmpty()] = Client(request.text("client_id").orEmpty(), key)
        return 200 to emptyMap<String, Any>()
    }

    /** The client named by the kid of the Bearer JWT, once the JWT's signature checks out. */
    private fun caller(exchange: HttpExchange): Client {
        val jwt = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val header = jwt?.substringBefore('.')?.let { json(Base64.getUrlDecoder().decode(it).decodeToString()) }
        val client = header?.text("kid")?.let { clients[it] } ?: throw BadRequest("invalid_client", 401)
        try {
            Jwts.parser().verifyWith(client.key).build().parseSignedClaims(jwt)
        } catch (e: Exception) {
            throw BadRequest("invalid_client", 401)
        }
        return client
    }

    private fun jwks(): Map<String, Any> {
        val ec = ecKeys.public as ECPublicKey
        val rsa = rsaKeys.public as RSAPublicKey
        return mapOf("keys" to listOf(
            mapOf("kty" to "EC", "kid" to EC_KID, "alg" to "ES256", "crv" to "P-256", "x" to base64Url(ec.w.affineX, 32), "y" to base64Url(ec.w.affineY, 32)),
            mapOf("kty" to "RSA", "kid" to RSA_KID, "alg" to "RS256", "n" to base64Url(rsa.modulus), "e" to base64Url(rsa.publicExponent)),
        ))
    }

    /** ECDSA SHA-256 of the lowercased body, as raw r||s in standard Base64. */
    private fun sign(body: String): String {
        val signature = Signature.getInstance("SHA256withECDSAinP1363Format")
        signature.initSign(ecKeys.private)
        signature.update(body.lowercase().toByteArray())
        return Base64.getEncoder().encodeToString(signature.sign())
    }

    /** AES-256 key: SHA-256 of the ECDH secret of the server's EC key and the client's key. */
    private fun aesKey(clientKey: PublicKey): SecretKeySpec {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(ecKeys.private)
        agreement.doPhase(clientKey, true)
        return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES")
    }

    /** Bytes: version 0, IV length 12, tag length 16, the IV, then ciphertext with tag. */
    private fun encrypt(text: String, clientKey: PublicKey): String {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(clientKey), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(byteArrayOf(0, 12, 16) + iv + cipher.doFinal(text.toByteArray()))
    }

    private fun decrypt(data: String, clientKey: PublicKey): String {
        val bytes = Base64.getDecoder().decode(data)
        if (bytes.size < 3) return ""
        val ivEnd = 3 + bytes[1]
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aesKey(clientKey), GCMParameterSpec(bytes[2] * 8, bytes.copyOfRange(3, ivEnd)))
        return cipher.doFinal(bytes.copyOfRange(ivEnd, bytes.size)).decodeToString()
    }

    private fun session(request: JsonObject) = sessions[request.text("session_id")] ?: throw BadRequest("unknown session")

    private fun step(type: String?) = type?.let { mapOf("type" to it, "phase" to if (it == "phone_number_otp") "start" else "complete") }

    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    private fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun form(body: String): Map<String, String> = body.split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

    private fun s256(verifier: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun newId() = UUID.randomUUID().toString()

    private fun unsigned(value: String?) = BigInteger(1, Base64.getUrlDecoder().decode(value.orEmpty()))

    /** Unsigned big-endian, left-padded to size bytes when one is given, base64url unpadded. */
    private fun base64Url(value: BigInteger, size: Int = 0): String {
        val magnitude = value.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        val padded = ByteArray(maxOf(0, size - magnitude.size)) + magnitude
        return Base64.getUrlEncoder().withoutPadding().encodeToString(padded)
    }

    companion object {
        const val PHONE_NUMBER = "+886912345678"
        private const val EC_KID = "server-ec-1"
        private const val RSA_KID = "server-rsa-1"
        private const val EXPIRES_IN = 3600L
        private val STEPS = listOf("username", "password", "phone_number_otp", "trusted_device")
    }
}
