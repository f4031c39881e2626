/*
 * Gson body that completes a session step, with optional encrypted data and username. Both are
 * vars, so they can be set after construction.
 */
package com.ixdebex.connect.internal.features.step.models.request

import com.google.gson.annotations.SerializedName

data class SessionStepCompleteReq(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("step_type") val stepType: String,
    @SerializedName("encrypted_data") var data: String? = null,
    var username: String? = null
) {
    /**
     * Secondary constructor that sets username to null.
     */
    constructor(sessionId: String, stepType: String, data: String?) : this(sessionId, stepType, data, null)
}
