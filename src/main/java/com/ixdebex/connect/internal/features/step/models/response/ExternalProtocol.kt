/*
 * Holds an external protocol's required type plus optional data and challenge URL, with each field
 * read by Gson from the JSON key of the same name.
 */
package com.ixdebex.connect.internal.features.step.models.response

import com.google.gson.annotations.SerializedName

data class ExternalProtocol(
    @SerializedName("protocolType") val protocolType: String,
    @SerializedName("data") val data: ExternalData? = null,
    @SerializedName("challengeUrl") val challengeUrl: String? = null
)
