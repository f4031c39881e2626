package com.ixdebex.connect.internal.features.step.models.response

import v7.c_2

/**
 * Only protocolType is required; data and challengeUrl default to null.
 */
data class ExternalProtocol(
    @c_2("protocolType") val protocolType: String,
    @c_2("data") val data: ExternalData? = null,
    @c_2("challengeUrl") val challengeUrl: String? = null
)
