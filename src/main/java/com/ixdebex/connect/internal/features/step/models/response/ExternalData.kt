package com.ixdebex.connect.internal.features.step.models.response

import v7.c_2

/**
 * Both values default to null, so either may be absent.
 */
data class ExternalData(
    @c_2("autoStartToken") val autoStartToken: String? = null,
    @c_2("qrData") val qrData: String? = null
)
