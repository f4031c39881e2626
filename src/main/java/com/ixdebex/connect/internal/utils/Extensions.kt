/*
 * Provides shared helpers for the key managers. They convert between the URL-safe unpadded Base64
 * used in JSON Web Keys and the standard form, decode EC keys, and turn a raw r-and-s signature
 * into DER. They also hash to SHA-256 hex and offer small string and null-check helpers. DER
 * output is built back to front, with each integer prepended.
 */
package com.ixdebex.connect.internal.utils

import android.content.Context
import android.util.Base64
import com.ixdebex.connect.internal.ContextHolder
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

internal fun String.toSdkBigInteger(): BigInteger {
  // Signum 1 keeps the value positive, so a leading byte 0xFF reads as 255, not -1.
  return BigInteger(1, this.decodeNoWrap())
}

internal fun ByteArray.toUrlSafeBase64(): String {
  return Base64.encodeToString(this, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
}

internal fun String.urlSafeBase64toStandardBase64(): String {
  val decoded = this.decodeUrlSafe()
  val encoded = Base64.encode(decoded, Base64.NO_WRAP)
  return String(encoded)
}


internal const val urlSafeEncoding: Int = Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP

internal fun String.decodeUrlSafe(): ByteArray =
  Base64.decode(this, urlSafeEncoding)

internal fun String.decodeNoWrap(): ByteArray =
  Base64.decode(this, Base64.NO_WRAP)

internal fun ByteArray.encodeUrlSafe(): String =
  Base64.encodeToString(this, urlSafeEncoding)

internal fun ByteArray.encodeNoWrap(): String =
  Base64.encodeToString(this, Base64.NO_WRAP)

internal fun createIv(size: Int): ByteArray {
  val iv = ByteArray(size)
  SecureRandom().nextBytes(iv)
  return iv
}

internal fun ByteArray.toDerSignature(): ByteArray {
  // Treats the input as r followed by s of equal length; a 64-byte ES256 signature splits at 32.
  val partitionIndex = this.size / 2
  // DER integers are minimal: BigInteger drops leading zero bytes and keeps a sign byte if needed.
  val r = BigInteger(1, this.copyOfRange(0, partitionIndex)).toByteArray()
  val s = BigInteger(1, this.copyOfRange(partitionIndex, this.size)).toByteArray()
  var derSignature = byteArrayOf()
  // addPoint prepends, so adding s first leaves r ahead of s. Example: a 32-byte r and a 33-byte s
  // give 34 and 35 bytes, and the header adds 0x30 0x45 for 71 bytes in all.
  derSignature = addPoint(derSignature, s)
  derSignature = addPoint(derSignature, r)
  return addHeader(derSignature)
}

internal fun String.toHash(): String {
  val md = MessageDigest.getInstance("SHA-256")
  // Hashes the UTF-8 bytes and writes them as 64 lowercase hex characters.
  val bytes = md.digest(this.toByteArray())
  val sb = StringBuilder()

  for (byte in bytes) {
    sb.append(String.format("%02x", byte))
  }

  return sb.toString()
}

internal fun ByteArray.toPrivateKey(): PrivateKey {
  val keySpec = PKCS8EncodedKeySpec(this)
  val keyFactory = KeyFactory.getInstance("EC")
  return keyFactory.generatePrivate(keySpec)
}

internal fun ByteArray.toPublicKey(): PublicKey {
  val keySpec = X509EncodedKeySpec(this)
  val keyFactory = KeyFactory.getInstance("EC")
  return keyFactory.generatePublic(keySpec)
}

/**
 * Writes an INTEGER tag, a one-byte length, a zero byte when the top bit is set, and the value,
 * then the bytes built so far.
 */
internal fun addPoint(derSig: ByteArray, p: ByteArray): ByteArray {
  val preepend = p[0].toInt() and 0x80 == 0x80
  val len = p.size + 2 + (if (preepend) 1 else 0)
  val out = ByteArray(derSig.size + len)
  out[0] = 0x02
  out[1] = (len - 2).toByte()
  if (preepend) {
    out[2] = 0x00
  }
  System.arraycopy(p, 0, out, if (preepend) 3 else 2, p.size)
  System.arraycopy(derSig, 0, out, len, derSig.size)
  return out
}

internal fun addHeader(derSignature: ByteArray): ByteArray {
  val len = derSignature.size + 2
  val out = ByteArray(len)
  out[0] = 0x30
  out[1] = derSignature.size.toByte()
  System.arraycopy(derSignature, 0, out, 2, derSignature.size)
  return out
}


/**
 * A null context or a missing label is interpolated as the text null.
 */
internal fun Context?.deepLinkPermission(): String =
  String.format("ixdebex.connect.${this?.let { context -> context.packageManager?.let { context.applicationInfo?.loadLabel(it) } }}.permission.deep.link")


internal fun String.toKey(): String = String.format("%s.%s", ContextHolder.appContext.packageName, this)

/**
 * Returns the non-null elements in order when none are null; otherwise the closure must leave by
 * throwing or returning from the caller, as its Nothing type requires.
 */
internal fun <T : Any> guardLet(vararg elements: T?, closure: () -> Nothing): List<T> {
  return if (elements.all { it != null }) {
    elements.filterNotNull()
  } else {
    closure()
  }
}

/**
 * Defaults to 2 and falls back to 2 for counts outside 2 to 4, so "123456".lastDigits(7) gives
 * "56"; a string shorter than the count makes substring throw.
 */
internal fun String?.lastDigits(digits: Int? = null): String {
  val digitCount = digits ?: 2
  if (this == null) return ""

  return if (digitCount in 2..4) {
    // If number of digits are valid take the last digits specified
    this.substring(startIndex = this.length - digitCount, endIndex = this.length)
  } else {
    // If number of digits are invalid take the last 2 digits
    this.substring(startIndex = this.length - 2, endIndex = this.length)
  }
}

internal fun ECPublicKey.toCoordinates(): Pair<String, String> {
  val ecPoint = this.w

  // BigInteger.toByteArray may carry an extra sign byte, so each coordinate passes through
  // padOrTruncate before URL-safe encoding.
  val x = padOrTruncate(ecPoint.affineX.toByteArray())
  val y = padOrTruncate(ecPoint.affineY.toByteArray())
  return Pair(x.toUrlSafeBase64(), y.toUrlSafeBase64())
}
