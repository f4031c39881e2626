/*
 * Gson body that sends encrypted step data. @JvmOverloads lets Java callers leave out stepType,
 * which then defaults to device_challenge.
 */
package com.ixdebex.connect.internal.features.step.models.request

import com.google.gson.annotations.SerializedName

data class AutologinRequest @JvmOverloads constructor(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("step_type") val stepType: String = "device_challenge",
    @SerializedName("encrypted_data") val data: String,
)
