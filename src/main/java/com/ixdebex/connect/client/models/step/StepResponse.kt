/*
 * Outcome of one step; all five fields default to null, so callers must null-check each before
 * using it.
 */
package com.ixdebex.connect.client.models.step

import com.ixdebex.connect.internal.features.step.models.response.AuthenticationPipelineStepInfo

data class StepResponse(
    val status: Int? = null,
    val nextStep: AuthenticationPipelineStepInfo? = null,
    val data: StepData? = null,
    val error: String? = null,
    val requestId: String? = null
)
