package com.ixdebex.connect

import com.google.gson.Gson
import com.ixdebex.authenticationsdk.SdkFixture
import com.ixdebex.connect.client.ClientConfig
import com.ixdebex.connect.internal.features.initialize.models.response.JsonWebKeys
import com.ixdebex.connect.internal.features.token.TokenRepository
import com.ixdebex.connect.internal.features.token.models.response.TokenResponse
import com.ixdebex.connect.internal.services.cache.CacheImpl
import com.ixdebex.connect.internal.services.network.NetworkImpl
import com.ixdebex.connect.internal.services.network.interceptors.InternalInterceptors
import com.ixdebex.connect.internal.services.network.models.EndPoints
import com.ixdebex.connect.internal.services.network.models.NetworkResponse
import com.ixdebex.connect.internal.services.security.Security
import com.ixdebex.connect.internal.utils.encodeUrlSafe
import com.ixdebex.connect.internal.utils.lastDigits
import com.ixdebex.connect.internal.utils.toDerSignature
import com.ixdebex.stubs.identity.IdentityServer
import io.jsonwebtoken.Jwts
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The rules the channel methods rest on: payload layout, signatures, id tokens, digits, errors. */
@RunWith(RobolectricTestRunner::class)
class ConnectRulesTest {
    private lateinit var sdk: SdkFixture

    @Before
    fun setUp() {
        sdk = SdkFixture()
        sdk.initialize()
    }

    @After
    fun tearDown() = sdk.stop()

    @Test
    fun encryptWritesVersionIvAndTagLengthsThenIvThenCiphertextAndDecryptReadsThemBack() {
        val security = GlobalContext.get().get<Security>()
        val encrypted = security.encrypt("hello")
        val bytes = Base64.getDecoder().decode(encrypted)
        assertEquals(3 + 12 + 5 + 16, bytes.size)
        assertArrayEquals(byteArrayOf(0, 12, 16), bytes.copyOfRange(0, 3))
        assertEquals("hello", security.decrypt(encrypted))
    }

    @Test
    fun aRejectedServerKeyKeepsTheStepAnswerFromBeingSent() {
        val sessionId = sdk.sessionId()
        val p384 = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp384r1")) }
            .generateKeyPair().public as ECPublicKey
        val keys = CacheImpl().jwks!!.keys!!.map {
            if (it.keyType != "EC") it
            else it.copy(x = p384.w.affineX.toByteArray().encodeUrlSafe(), y = p384.w.affineY.toByteArray().encodeUrlSafe())
        }
        CacheImpl().saveJwks(JsonWebKeys(keys))
        // With the replaced key, the username answer is expected to fail on the client, giving
        // status 0 and an error.
        val reply = sdk.completeStep(sessionId, "username", "alice")
        assertEquals(0, reply["status"])
        assertNotNull(reply["error"])
    }

    @Test
    fun theCurrentTimestampIsEpochMillisInAnyTimeZone() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"))
        try {
            var stamp = 0L
            // InternalInterceptors runs first and sets the header. The second interceptor reads it
            // and answers 204 itself, so no request leaves the client.
            OkHttpClient.Builder()
                .addInterceptor(InternalInterceptors(GlobalContext.get().get()))
                .addInterceptor { chain ->
                    stamp = chain.request().header("Current-Timestamp")!!.toLong()
                    Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(204).message("")
                        .body("".toResponseBody()).build()
                }
                .build().newCall(Request.Builder().url(sdk.server.baseUrl).build()).execute()
            // Epoch milliseconds do not depend on the zone. A stamp in Taipei local time would be
            // hours off and miss this 60-second window.
            assertTrue(Math.abs(System.currentTimeMillis() - stamp) < 60_000)
        } finally {
            // Restores the default zone so later tests are not affected.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun toDerSignatureWritesMinimalPositiveIntegers() {
        val r = ByteArray(32) { if (it == 0) 0 else 0x7f }
        val s = ByteArray(32) { 0x80.toByte() }
        // r's leading 0 byte is dropped, giving a 31-byte INTEGER. Every byte of s has its top bit
        // set, so a 0 byte is prepended, giving 33 bytes. The sequence length is 2+31 + 2+33 = 68.
        val der = (r + s).toDerSignature()
        assertArrayEquals(byteArrayOf(0x30, 68, 0x02, 31) + r.copyOfRange(1, 32) + byteArrayOf(0x02, 33, 0) + s, der)
    }

    @Test
    fun anIdTokenSignedWithAnotherKeyLeavesTheTokenUnparsed() {
        val kid = CacheImpl().jwks!!.keys!!.first { it.keyType == "RSA" }.keyId
        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        val forged = Jwts.builder().header().keyId(kid).type("JWT").and()
            .issuer("forger").claim("username", "mallory").signWith(otherKey, Jwts.SIG.RS256).compact()
        val config = GlobalContext.get().get<ClientConfig>()
        val token = TokenRepository(config).parseToken(TokenResponse(200, idToken = forged, accessToken = "at"))
        assertEquals("at", token.accessToken)
        // The access token is expected to survive, while claims from the unverified id token, such
        // as username, stay null.
        assertNull(token.username)
    }

    @Test
    fun lastDigitsKeepsTwoToFourDigitsAndFallsBackToTwo() {
        // Counts 2 to 4 are kept, 5 and null fall back to 2, and a null string gives an empty
        // string.
        assertEquals(listOf("78", "678", "5678", "78", "78", ""),
            listOf("12345678".lastDigits(2), "12345678".lastDigits(3), "12345678".lastDigits(4),
                "12345678".lastDigits(5), "12345678".lastDigits(null), null.lastDigits(3)))
    }

    @Test
    fun aServerErrorBodyReachesTheReplysError() {
        val sessionId = sdk.sessionId()
        sdk.completeStep(sessionId, "username", "alice")
        val reply = sdk.completeStep(sessionId, "password", "")
        assertEquals(400, reply["status"])
        assertEquals("the password step needs an answer", reply["error"])
    }

    @Test
    fun aResponseSignedWithAnotherServerKeyIsRefused() {
        val other = IdentityServer().start()
        val otherJwks = URL(other.baseUrl + EndPoints.ServerParameters.endpoint).readText()
        other.stop()
        CacheImpl().saveJwks(Gson().fromJson(otherJwks, JsonWebKeys::class.java))
        val latch = CountDownLatch(1)
        var response: NetworkResponse? = null
        NetworkImpl().post(EndPoints.DoSessionStart.endpoint, "{}") {
            response = it
            latch.countDown()
        }
        // The callback may run on another thread; the wait is capped at 30 seconds, and response
        // stays null if it never runs.
        latch.await(30, TimeUnit.SECONDS)
        assertEquals(NetworkResponse(0, error = "Invalid request Signature !"), response)
    }
}
