/*
 * Builds identifier strings for the app, device and SDK, creates random base64url values for a
 * code verifier, its SHA-256 challenge and an action token, and fits byte arrays to
 * EXPECTED_LENGTH. generateCodeChallengeS256 makes a fresh verifier through generateCodeVerifier,
 * which stores it in CacheImpl, so each challenge call replaces the cached verifier.
 */
package com.ixdebex.connect.internal.utils

import android.content.Context
import android.os.Build
import android.util.Base64
import com.ixdebex.connect.internal.services.cache.CacheImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * A null context gives "null/null", since String.format prints null arguments as the text null.
 */
internal fun Context?.appInfo(): String {
    val packageInfo =
        if (this != null && packageManager != null) {
            packageManager.getPackageInfo(packageName, 0)
        } else null

    val appName =
        if (this != null && packageManager != null && applicationInfo != null) {
            applicationInfo.loadLabel(packageManager)
        } else null

    return String.format("%s/%s", appName, packageInfo?.versionName)
}

internal fun deviceInfo(): String {
    return String.format(
        "(%s %s; %s)",
        "Android",
        Build.VERSION.RELEASE,
        Build.MODEL
    )
}

/**
 * Hashes the UTF-8 bytes of the verifier text, not the raw random bytes; the 32 digest bytes
 * encode to 43 characters without padding.
 */
internal fun generateCodeChallengeS256(): String {
    val code = generateCodeVerifier().toByteArray(Charsets.UTF_8)
    val md = MessageDigest.getInstance("SHA-256")
    md.update(code)
    return Base64.encodeToString(
        md.digest(),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    )
}

internal fun generateCodeVerifier(): String {
    val secureRandom = SecureRandom()
    val codeVerifier = ByteArray(EXPECTED_LENGTH)
    secureRandom.nextBytes(codeVerifier)

    val encodedCodeVerifier = Base64.encodeToString(
        codeVerifier,
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    )

    val cache = CacheImpl()
    cache.saveCodeVerifier(encodedCodeVerifier)

    return encodedCodeVerifier
}

internal fun newRandomAction(): String {
    val secureRandom = SecureRandom()
    val randomBytes = ByteArray(EXPECTED_LENGTH)
    secureRandom.nextBytes(randomBytes)
    return Base64.encodeToString(randomBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}

internal fun padOrTruncate(data: ByteArray): ByteArray
{
    // An input of exactly EXPECTED_LENGTH bytes is returned as the same array, not a copy.
    if (data.size == EXPECTED_LENGTH) return data

    val padded = ByteArray(EXPECTED_LENGTH)

    // Shorter input is right-aligned after leading zeros, e.g. 30 bytes land at indices 2..31;
    // longer input keeps only its last 32 bytes.
    if (data.size < EXPECTED_LENGTH) {
        // Pad with zeros
        System.arraycopy(data, 0, padded, EXPECTED_LENGTH - data.size, data.size)
    }
    else {
        // Truncate the array
        System.arraycopy(data, data.size - EXPECTED_LENGTH, padded, 0, EXPECTED_LENGTH)
    }

    return padded
}

internal fun sdkInfo(): String {
    return String.format(
        "%s/%s",
        "AuthenticationSDK",
        "1.0.5"
    )
}

/**
 * Starts call in a new IO-dispatcher scope and returns at once, without waiting for it or
 * reporting its failures.
 */
internal inline fun <R> suspendRun(crossinline call: suspend () -> Unit) {
    CoroutineScope(Dispatchers.IO).launch()
    {
        call()
    }
}

const val EXPECTED_LENGTH = 32
