/*
 * Holds the optional auto-start token and QR data, read by Gson from the JSON keys with the same
 * names; each stays null when its key is absent.
 */
package com.ixdebex.connect.internal.features.step.models.response

import com.google.gson.annotations.SerializedName

data class ExternalData(
    @SerializedName("autoStartToken") val autoStartToken: String? = null,
    @SerializedName("qrData") val qrData: String? = null
)
