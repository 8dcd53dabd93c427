/*
 * One face-detection result with eye span, face count, head pose, framing flags and the signatures
 * used to match calibrations. fullFaceVisible defaults to inside.
 */
package com.ellemex.noonsai.core

data class FaceSample(
    val timeMs: Long,
    val eyeSpan: Double,
    val faceCount: Int,
    val yaw: Double,
    val pitch: Double,
    val roll: Double,
    val inside: Boolean,
    val signature: String,
    val legacySignature: String? = null,
    val trackingToken: String? = null,
    val compatibleSignatures: Set<String> = emptySet(),
    val fullFaceVisible: Boolean = inside,
)
