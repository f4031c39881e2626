/*
 * Turns a PipelineResponse into the client-facing StepResponse by copying status, next step and
 * request id, plus the error when it is non-empty. It then attaches data chosen by nextStep.type.
 * Device challenge data is passed through as it is. Phone OTP data is cut to the configured number
 * of last digits, and only in the complete phase. External provider data is parsed from JSON with
 * Gson. Any other type, or a missing next step, leaves data null.
 */
package com.ixdebex.connect.internal.features.step.mapper

import com.ixdebex.connect.client.ClientConfig
import com.ixdebex.connect.client.models.step.StepData
import com.ixdebex.connect.client.models.step.StepResponse
import com.ixdebex.connect.internal.features.step.enums.StepPhase
import com.ixdebex.connect.internal.features.step.enums.StepType
import com.ixdebex.connect.internal.features.step.models.response.ExternalProtocol
import com.ixdebex.connect.internal.features.step.models.response.PipelineResponse
import com.ixdebex.connect.internal.utils.lastDigits

import com.google.gson.Gson

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal object StepMapper : KoinComponent {
    /**
     * Koin resolves this lazily on first access, so a ClientConfig must be registered before the
     * phone OTP branch runs.
     */
    private val configuration: ClientConfig by inject()
    private val gson = Gson()

    fun mapToResponse(pipelineResponse: PipelineResponse): StepResponse {
        var response = StepResponse(
            status = pipelineResponse.status,
            nextStep = pipelineResponse.nextStep,
            requestId = pipelineResponse.requestId
        )

        if (!pipelineResponse.error.isNullOrEmpty()) {
            response = response.copy(error = pipelineResponse.error)
        }

        val stepType: String? = pipelineResponse.nextStep?.type
        val data: StepData? = when (stepType) {
            StepType.DEVICE_CHALLENGE.type -> {
                pipelineResponse.data?.let { StepData.DeviceChallengeData(it) }
            }

            StepType.PHONE_NUMBER_OTP.type -> {
                val isCompletePhase: Boolean = response.nextStep?.phase == StepPhase.COMPLETE.value

                // The early return keeps any error but leaves data unset. For example, phase
                // "start" gives no PhoneOtpData.
                if (!isCompletePhase) {
                    return response
                }

                StepData.PhoneOtpData(
                    pipelineResponse.data.lastDigits(
                        configuration.lastDigits
                    )
                )
            }

            StepType.EXTERNAL_PROVIDERS.type -> {
                // A null payload returns early. A non-null string that Gson cannot parse as JSON
                // makes fromJson throw.
                if (pipelineResponse.data == null) {
                    return response
                }

                val protocol = gson.fromJson<ExternalProtocol>(
                    pipelineResponse.data,
                    ExternalProtocol::class.java
                )

                val protocolType: String? = protocol.protocolType
                val qrData: String? = protocol.data?.qrData
                val autoStartToken: String? = protocol.data?.autoStartToken
                val challengeUrl: String? = protocol.challengeUrl

                StepData.ExternalProviderData(protocolType, challengeUrl, qrData, autoStartToken)
            }

            else -> {
                null
            }
        }

        // This always overwrites data, setting it to null for types such as USERNAME.
        response = response.copy(data = data)

        return response
    }

}
