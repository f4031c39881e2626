/*
 * Gson wrapper for a key set's keys array, null when absent.
 */
package com.ixdebex.connect.internal.features.initialize.models.response

import com.google.gson.annotations.SerializedName

data class JsonWebKeys(@field:SerializedName("keys") val keys: List<JsonWebKey>?)
