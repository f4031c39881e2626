/*
 * Gson request body that starts a step, naming the session and the step type.
 */
package com.ixdebex.connect.internal.features.step.models.request

import com.google.gson.annotations.SerializedName

data class SessionStepStartReq(
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("step_type") val stepType: String?
)
