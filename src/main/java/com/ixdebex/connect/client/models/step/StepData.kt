/*
 * Sealed payload types a step can carry, so a when over StepData covers all three cases without an
 * else branch.
 */
package com.ixdebex.connect.client.models.step

sealed class StepData {
    data class DeviceChallengeData(
        val deviceVerificationId: String
    ) : StepData()

    /**
     * All four fields default to null, so any of them may be absent.
     */
    data class ExternalProviderData(
        val protocolType: String? = null,
        val challengeUrl: String? = null,
        val qrData: String? = null,
        val autoStartToken: String? = null
    ) : StepData()

    data class PhoneOtpData(
        val phoneNumber: String
    ) : StepData()
}
