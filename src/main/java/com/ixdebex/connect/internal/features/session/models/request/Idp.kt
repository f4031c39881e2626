/*
 * Holds a provider name, sent as the nested idp object.
 */
package com.ixdebex.connect.internal.features.session.models.request

import com.google.gson.annotations.SerializedName

internal data class Idp(
    @SerializedName("providerName")
    val providerName: String? = null
)
