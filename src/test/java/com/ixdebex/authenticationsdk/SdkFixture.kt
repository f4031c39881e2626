package com.ixdebex.authenticationsdk

import com.ixdebex.example.PluginHost
import com.ixdebex.stubs.identity.IdentityServer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The host's part as in the example (keystore stand-in, AuthProvider, plug-in attached) against the
 * identity server stand-in on a free port. Build it inside a Robolectric test; stop it after.
 */
class SdkFixture {
    val server = IdentityServer().start()
    val host = PluginHost().start()
    private val bareServers = mutableListOf<HttpServer>()

    fun call(method: String, arguments: Map<String, Any?>? = null) = host.call(method, arguments)

    @Suppress("UNCHECKED_CAST")
    fun success(method: String, arguments: Map<String, Any?>? = null): Map<String, Any?> {
        val reply = call(method, arguments)
        check(reply is PluginHost.Reply.Success) { "$method replied $reply" }
        return reply.value as Map<String, Any?>
    }

    fun initialize(baseUrl: String = server.baseUrl) = success("initialize", mapOf("baseUrl" to baseUrl, "clientId" to CLIENT_ID,
        "redirectUri" to REDIRECT_URI, "scopes" to SCOPES, "tenant" to TENANT, "lastDigits" to 3))

    fun startSession() = success("doSessionStart", mapOf("request" to mapOf("clientId" to CLIENT_ID,
        "redirectUri" to REDIRECT_URI, "scopes" to SCOPES, "tenant" to TENANT)))

    fun sessionId() = startSession()["sessionId"] as String

    fun startStep(sessionId: String, stepType: String) =
        success("doSessionStepStart", mapOf("sessionId" to sessionId, "stepType" to stepType))

    fun completeStep(sessionId: String, stepType: String, vararg answers: String, trust: Boolean = false) =
        success("doSessionStepComplete", mapOf("sessionId" to sessionId, "stepType" to stepType,
            "stepArguments" to answers.toList(), "withTrustDevice" to trust))

    /** Starts a session and answers username and password; returns the session id. */
    fun passwordDone(): String {
        return sessionId().also {
            completeStep(it, "username", USERNAME)
            completeStep(it, "password", "correct horse")
        }
    }

    /** A whole sign-in that trusts the device; returns the doSessionComplete reply. */
    fun signIn(): Map<String, Any?> {
        val sessionId = passwordDone()
        completeStep(sessionId, "phone_number_otp", "482913")
        completeStep(sessionId, "trusted_device", trust = true)
        return success("doSessionComplete", mapOf("sessionId" to sessionId))
    }

    /**
     * A server without the stand-in's logic; returns its base URL. GET answers jwks (503 when it is
     * null), POST answers 200 with no body.
     */
    fun bareServer(jwks: String?): String {
        val bare = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        bare.createContext("/") { exchange ->
            val get = exchange.requestMethod == "GET"
            val answer = if (get) (jwks ?: "{\"error\":\"unavailable\"}").toByteArray() else ByteArray(0)
            exchange.sendResponseHeaders(if (get && jwks == null) 503 else 200, if (get) answer.size.toLong() else -1)
            exchange.responseBody.use { it.write(answer) }
        }
        bare.start()
        bareServers += bare
        return "http://127.0.0.1:${bare.address.port}/"
    }

    fun stop() {
        server.stop()
        bareServers.forEach { it.stop(0) }
    }

    companion object {
        const val CLIENT_ID = "myedenred-app"
        const val REDIRECT_URI = "myedenred://auth/callback"
        const val TENANT = "tw"
        const val USERNAME = "alice"
        val SCOPES = listOf("openid", "email", "offline_access")
    }
}
