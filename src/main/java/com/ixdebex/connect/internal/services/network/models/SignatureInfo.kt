/*
 * Pairs a signature string with the id of the key that made it.
 */
package com.ixdebex.connect.internal.services.network.models

internal data class SignatureInfo( val keyId: String, val signature: String)
