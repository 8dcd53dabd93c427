/*
 * Collects steady, near-frontal face samples into one continuous run. It yields a Calibration once
 * at least 15 samples covering three seconds agree closely.
 */
package com.ellemex.noonsai.core

import kotlin.math.sqrt

class CalibrationCollector {
    private val samples = ArrayDeque<FaceSample>()

    fun clear() = samples.clear()

    fun add(sample: FaceSample): Calibration? {
        // Any sample that fails the calibration pose checks discards the whole run.
        if (!DistanceModel.calibrationValid(sample)) {
            clear()
            return null
        }
        val last = samples.lastOrNull()
        // A gap of a second or more, a non-increasing time, or a changed signature starts a new
        // run.
        if (last != null && (
                sample.timeMs - last.timeMs >= 1_000 ||
                    sample.timeMs <= last.timeMs ||
                    sample.signature != last.signature
            )
        ) {
            clear()
        }
        samples += sample
        // Keeps at most the last four seconds of samples.
        while (samples.size > 1 && sample.timeMs - samples.first().timeMs > 4_000) {
            samples.removeFirst()
        }
        if (samples.size < 15 || sample.timeMs - samples.first().timeMs < 3_000) return null
        val spans = samples.map(DistanceModel::calibrationSpan)
        val mean = spans.average()
        val stdev = sqrt(spans.map { (it - mean) * (it - mean) }.average())
        // Rejects the run when stdev/mean exceeds 5%. Otherwise the result is the upper median
        // span, e.g. the 8th of 15 sorted values.
        if (stdev / mean > 0.05) return null
        return Calibration(spans.sorted()[spans.size / 2], sample.signature)
    }
}
