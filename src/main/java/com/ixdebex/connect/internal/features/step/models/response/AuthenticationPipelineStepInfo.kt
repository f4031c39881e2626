/*
 * Holds one pipeline step's type and phase, both nullable strings.
 */
package com.ixdebex.connect.internal.features.step.models.response

data class AuthenticationPipelineStepInfo(
    val type: String?,
    val phase: String?
)
