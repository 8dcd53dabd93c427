/*
 * Calibrated eye span at the reference distance, tied to a signature.
 */
package com.ellemex.noonsai.core

data class Calibration(
    val eyeSpan: Double,
    val signature: String,
    val referenceCm: Double = 35.0,
)
