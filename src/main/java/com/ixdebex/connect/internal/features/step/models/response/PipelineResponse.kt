/*
 * Holds a pipeline reply: HTTP-style status, next step, an encrypted payload read from the JSON
 * key encrypted_data, error and request id; status, payload and request id can be changed after
 * parsing.
 */
package com.ixdebex.connect.internal.features.step.models.response

import com.google.gson.annotations.SerializedName

data class PipelineResponse(
    var status: Int? = null,
    @SerializedName("next_step")  val nextStep: AuthenticationPipelineStepInfo? = null,
    @SerializedName("encrypted_data")  var data: String? = null,
    val error: String? = null,
    var requestId: String? = null
) {
    /**
     * True only when the status is set and lies from 200 through 299, so 204 gives true while 300
     * or null gives false.
     */
    val isSuccess: Boolean
        get() = status != null && status in 200..299
}
