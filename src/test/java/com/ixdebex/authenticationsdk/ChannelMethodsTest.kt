package com.ixdebex.authenticationsdk

import com.ixdebex.authenticationsdk.SdkFixture.Companion.CLIENT_ID
import com.ixdebex.connect.internal.services.cache.CacheImpl
import com.ixdebex.connect.internal.services.network.models.EndPoints
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

/** One test a channel method, from the plug-in's channel to the identity server stand-in and back. */
@RunWith(RobolectricTestRunner::class)
class ChannelMethodsTest {
    private lateinit var sdk: SdkFixture

    @Before
    fun setUp() {
        sdk = SdkFixture()
    }

    @After
    fun tearDown() = sdk.stop()

    private fun step(type: String, phase: String) = mapOf("type" to type, "phase" to phase)

    @Test
    fun initializeCachesTheJwksAndTheRegistration() {
        assertEquals(200, sdk.initialize()["status"])
        val cache = CacheImpl()
        assertEquals(listOf("EC", "RSA"), cache.jwks?.keys?.map { it.keyType })
        assertEquals(CLIENT_ID, cache.configuration?.clientId)
        assertNotNull(cache.clientPublicKey)
    }

    @Test
    fun initializeReportsAFailedKeyFetchThoughTheRegistrationSucceeds() {
        // bareServer(null) answers GET with 503 and POST with an empty 200, so registration passes
        // but the key fetch fails, and the reply is expected to carry 503.
        assertEquals(503, sdk.initialize(sdk.bareServer(null))["status"])
    }

    @Test
    fun doSessionStartAnswersASessionAtTheUsernameStep() {
        sdk.initialize()
        val reply = sdk.startSession()
        assertEquals(200, reply["status"])
        assertNotNull(reply["sessionId"])
        assertEquals(step("username", "complete"), reply["nextStep"])
    }

    @Test
    fun doSessionStepStartMapsThePhoneDigitsTheDeviceChallengeAndTheExternalProvider() {
        sdk.initialize()
        val sessionId = sdk.passwordDone()
        assertEquals(mapOf("phoneNumber" to "678"), sdk.startStep(sessionId, "phone_number_otp")["data"])
        val challenge = sdk.startStep(sessionId, "device_challenge")["data"] as Map<*, *>
        assertTrue(challenge["deviceVerificationId"].toString().isNotBlank())
        val external = sdk.startStep(sessionId, "external")["data"] as Map<*, *>
        assertEquals("bankid", external["protocolType"])
        assertTrue(listOf("challengeUrl", "qrData", "autoStartToken").all { external[it] != null })
    }

    @Test
    fun doSessionStepCompleteWalksTheStepsAndCachesTheDeviceToken() {
        sdk.initialize()
        val sessionId = sdk.sessionId()
        // Each reply's nextStep should name the step after the one just answered. After
        // trusted_device it should be null.
        val nextSteps = listOf(
            sdk.completeStep(sessionId, "username", "alice"),
            sdk.completeStep(sessionId, "password", "correct horse"),
            sdk.completeStep(sessionId, "phone_number_otp", "482913"),
            sdk.completeStep(sessionId, "trusted_device", trust = true),
        ).map { it["nextStep"] }
        assertEquals(listOf(step("password", "complete"), step("phone_number_otp", "start"), step("trusted_device", "complete"), null), nextSteps)
        assertNotNull(CacheImpl().deviceToken)
    }

    @Test
    fun skipOtpStepNeedsTheCachedDeviceTokenAndAnOtpStep() {
        sdk.initialize()
        val first = sdk.passwordDone()
        fun skip(sessionId: String, stepType: String) = sdk.success("skipOtpStep", mapOf("sessionId" to sessionId, "stepType" to stepType))
        // No device token has been cached yet, so skipping the OTP step is refused.
        assertEquals("Device is not trusted !", skip(first, "phone_number_otp")["error"])
        // Finishing the first session with trust caches a device token for the second session.
        sdk.completeStep(first, "phone_number_otp", "482913")
        sdk.completeStep(first, "trusted_device", trust = true)

        val second = sdk.passwordDone()
        assertEquals("Cannot skip password step.", skip(second, "password")["error"])
        val skipped = skip(second, "phone_number_otp")
        assertEquals(200, skipped["status"])
        assertNull(skipped["nextStep"])
        assertEquals(200, sdk.success("doSessionComplete", mapOf("sessionId" to second))["status"])
    }

    @Test
    fun autologinCompletesTheDeviceChallenge() {
        sdk.initialize()
        val sessionId = sdk.sessionId()
        val challenge = sdk.startStep(sessionId, "device_challenge")["data"] as Map<*, *>
        val reply = sdk.success("autologin", mapOf("sessionId" to sessionId, "deviceVerificationId" to challenge["deviceVerificationId"]))
        assertEquals(200, reply["status"])
        assertNull(reply["nextStep"])
        assertEquals(200, sdk.success("doSessionComplete", mapOf("sessionId" to sessionId))["status"])
    }

    @Test
    fun doSessionCompleteAnswersTheTokenWithTheVerifiedIdTokenClaims() {
        sdk.initialize()
        val token = sdk.signIn()
        assertEquals(listOf(200, "alice", "alice@example.com", 3600, "Bearer"),
            listOf(token["status"], token["username"], token["email"], token["expiresIn"], token["tokenType"]))
        assertNotNull(token["refreshToken"])
    }

    @Test
    fun doSessionCompleteRepliesWhenTheServerAnswersWithNoBody() {
        val jwks = URL(sdk.server.baseUrl + EndPoints.ServerParameters.endpoint).readText()
        sdk.initialize(sdk.bareServer(jwks))
        // With no body to read, the reply is still expected to be a success map, with status 0.
        assertEquals(0, sdk.success("doSessionComplete", mapOf("sessionId" to "session-1"))["status"])
    }

    @Test
    fun refreshTokenAnswersANewToken() {
        sdk.initialize()
        val token = sdk.signIn()
        val refreshed = sdk.success("refreshToken", mapOf("refreshToken" to token["refreshToken"], "clientId" to CLIENT_ID))
        assertEquals(200, refreshed["status"])
        assertNotEquals(token["accessToken"], refreshed["accessToken"])
        assertEquals("alice", refreshed["username"])
    }

    @Test
    fun logoutRevokesTheToken() {
        sdk.initialize()
        val token = sdk.signIn()
        assertEquals(200, sdk.success("logout", mapOf("token" to token["refreshToken"], "clientId" to CLIENT_ID))["status"])
        // A logout without a token is expected to reply status 0 with a null requestId.
        assertEquals(mapOf("status" to 0, "requestId" to null), sdk.success("logout", mapOf("clientId" to CLIENT_ID)))
    }

    @Test
    fun getAutoConnectTokenAnswersAnAutoconnectToken() {
        sdk.initialize()
        val token = sdk.signIn()
        val reply = sdk.success("getAutoConnectToken", mapOf("clientId" to CLIENT_ID, "token" to token["accessToken"],
            "clientSecret" to "partner-secret", "targetId" to "partner-portal"))
        assertEquals(listOf(200, "Bearer"), listOf(reply["status"], reply["token_type"]))
        assertNotNull(reply["autoconnect_token"])
    }

    @Test
    fun resetWipesTheCache() {
        sdk.initialize()
        // reset is expected to reply state true and to leave no JWKS or configuration for a new
        // CacheImpl to read.
        assertEquals(mapOf("state" to true), sdk.success("reset"))
        assertNull(CacheImpl().jwks)
        assertNull(CacheImpl().configuration)
    }
}
