/*
 * Wire strings for a step's phase; the mapper compares COMPLETE against nextStep.phase.
 */
package com.ixdebex.connect.internal.features.step.enums

internal enum class StepPhase(val value: String) {
    START("start"),
    COMPLETE("complete")
}
