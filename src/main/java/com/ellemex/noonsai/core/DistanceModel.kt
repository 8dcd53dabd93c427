/*
 * Estimates viewing distance from eye span by inverse proportion to a calibration taken at 35 cm,
 * after filtering samples by face count, geometry and head pose.
 */
package com.ellemex.noonsai.core

import kotlin.math.abs
import kotlin.math.cos

object DistanceModel {
    /**
     * Reports the first failing check as a short code, or null when the sample is usable. The
     * checks run in a fixed order, so face count is reported before pose.
     */
    fun rejectionReason(sample: FaceSample): String? {
        if (sample.faceCount != 1) return "face_count"

        if (!(sample.eyeSpan.isFinite() && sample.eyeSpan > 0.0 && sample.eyeSpan < 1.0)) {
            return "eye_geometry"
        }
        if (
            !(sample.yaw.isFinite() && sample.pitch.isFinite() && sample.roll.isFinite())
        ) {
            return "pose_nonfinite"
        }
        if (abs(sample.yaw) > 30.0) return "yaw"
        if (abs(sample.pitch) > 20.0) return "pitch"
        if (abs(sample.roll) > 30.0) return "roll"
        if (!sample.inside) return "face_bounds"
        return null
    }

    fun valid(sample: FaceSample): Boolean {
        return rejectionReason(sample) == null
    }

    /**
     * A calibration applies when its signature equals the sample's current or legacy signature, or
     * any of its compatible ones.
     */
    fun calibrationMatches(calibration: Calibration, sample: FaceSample): Boolean =
        calibration.signature == sample.signature ||
            calibration.signature == sample.legacySignature ||
            sample.compatibleSignatures.contains(calibration.signature)

    /**
     * Corrects for head yaw in degrees; at 30° yaw the span grows by about 1.155 times.
     */
    private fun frontalSpan(sample: FaceSample): Double =
        sample.eyeSpan / cos(Math.toRadians(sample.yaw))

    /**
     * Uses tighter pose limits than valid and also requires the full face to be visible.
     */
    fun calibrationValid(sample: FaceSample): Boolean =
        valid(sample) && sample.fullFaceVisible &&
            abs(sample.yaw) <= 8.0 && abs(sample.pitch) <= 8.0 && abs(sample.roll) <= 10.0

    fun estimate(calibration: Calibration, sample: FaceSample): Double? {
        if (!valid(sample) || !calibrationMatches(calibration, sample)) return null
        // Accepts only a finite span in (0, 1) and referenceCm of exactly 35.
        if (
            !(calibration.eyeSpan.isFinite() && calibration.eyeSpan > 0.0 &&
                calibration.eyeSpan < 1.0 && calibration.referenceCm == 35.0)
        ) {
            return null
        }
        val frontal = frontalSpan(sample)
        if (!(frontal.isFinite() && frontal > 0.0 && frontal < 1.0)) return null
        // For example, a span of 0.2 calibrated at 35 cm and a current frontal span of 0.1 give 70
        // cm.
        val distance = calibration.referenceCm * calibration.eyeSpan / frontal
        return distance.takeIf { it.isFinite() && it > 0.0 }
    }

    internal fun calibrationSpan(sample: FaceSample): Double = frontalSpan(sample)
}

fun parseThreshold(value: String): Int? {
    val trimmed = value.trim()
    // Allows one or two digits only, rejecting signs and decimals, and the value must lie in
    // 20..60. For example, " 45 " gives 45 and "65" gives null.
    if (!"[0-9]{1,2}".toRegex().matches(trimmed)) return null
    return trimmed.toIntOrNull()?.takeIf { it in 20..60 }
}
