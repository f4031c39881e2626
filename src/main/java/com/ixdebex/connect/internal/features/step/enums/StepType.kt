/*
 * Wire strings naming pipeline step types; the mapper matches nextStep.type against them to choose
 * which step data it builds.
 */
package com.ixdebex.connect.internal.features.step.enums

internal enum class StepType(val type: String) {
    USERNAME("username"),
    PASSWORD("password"),
    DEVICE_CHALLENGE("device_challenge"),
    PHONE_NUMBER_OTP("phone_number_otp"),
    PHONE_COLLECTION("phone_collection"),
    EMAIL_OTP("email_otp"),
    DEVICE_AUTOCONNECT("device_autoconnect"),
    TRUSTED_DEVICE("trusted_device"),
    TRUSTED_BROWSER("trusted_browser"),
    /**
     * The wire string is "external", not the constant's name.
     */
    EXTERNAL_PROVIDERS("external")
}
