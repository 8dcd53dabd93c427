/*
 * Checks how calibration runs are collected and how DistanceModel turns an eye span into
 * centimetres. sample builds a single-face, in-frame FaceSample with an adjustable span, yaw, face
 * count and signature. collect feeds spans 200 ms apart and returns whatever the collector gave
 * for the last one. A calibration applies only when its signature matches the sample's signature,
 * legacy signature or compatible set.
 */
package com.ellemex.noonsai.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class DistanceModelTest {
    private fun sample(t: Long, span: Double, signature: String = "sig", yaw: Double = 0.0, faces: Int = 1) =
        FaceSample(t, span, faces, yaw, 0.0, 0.0, true, signature)

    private fun collect(collector: CalibrationCollector, from: Long, spans: List<Double>): Calibration? =
        spans.mapIndexed { i, span -> collector.add(sample(from + i * 200L, span)) }.last()

    @Test
    fun steadyRunCalibratesAndTheCalibrationTurnsSpansIntoCentimetres() {
        // Sixteen alternating spans of 0.2 and 0.201 over 3 s are steady enough to calibrate; the
        // result is 0.201, not the mean of 0.2005.
        val calibration = collect(CalibrationCollector(), 1_000, List(16) { if (it % 2 == 0) 0.2 else 0.201 })
        assertEquals(Calibration(0.201, "sig"), calibration)
        // Distance scales as 35 × calibration span / sample span: 35 × 0.201 / 0.1 = 70.35.
        assertEquals(70.35, DistanceModel.estimate(calibration!!, sample(5_000, 0.1))!!, 1e-9)
        assertEquals(35.0, DistanceModel.estimate(Calibration(0.2, "old"), sample(5_000, 0.2).copy(legacySignature = "old"))!!, 1e-9)
        assertEquals(35.0, DistanceModel.estimate(Calibration(0.2, "x"), sample(5_000, 0.2).copy(compatibleSignatures = setOf("x")))!!, 1e-9)
        assertNull(DistanceModel.estimate(Calibration(0.2, "other"), sample(5_000, 0.2)))
        // A calibration with a matching signature but a referenceCm of 40 gives no estimate.
        assertNull(DistanceModel.estimate(Calibration(0.2, "sig", referenceCm = 40.0), sample(5_000, 0.2)))
    }

    @Test
    fun turnedHeadIsCorrectedAndTooFarTurnedIsRejected() {
        val calibration = Calibration(0.2, "sig")
        // The span is shrunk by cos 25° and the estimate still gives 35 cm, so a turned head is
        // corrected by dividing by the cosine of the yaw.
        assertEquals(35.0, DistanceModel.estimate(calibration, sample(0, 0.2 * Math.cos(Math.toRadians(25.0)), yaw = 25.0))!!, 1e-9)
        // Yaw 31° is rejected while 25° is accepted; two faces and a span of 1.0 are rejected with
        // their own reasons.
        assertEquals("yaw", DistanceModel.rejectionReason(sample(0, 0.2, yaw = 31.0)))
        assertEquals("face_count", DistanceModel.rejectionReason(sample(0, 0.2, faces = 2)))
        assertEquals("eye_geometry", DistanceModel.rejectionReason(sample(0, 1.0)))
        assertNull(DistanceModel.estimate(calibration, sample(0, 0.2, yaw = 31.0)))
    }

    @Test
    fun unsteadyOrInterruptedRunsRestartCollection() {
        val collector = CalibrationCollector()
        // Alternating 0.18 and 0.22 is too unsteady, so sixteen samples give no calibration.
        assertNull(collect(collector, 1_000, List(16) { if (it % 2 == 0) 0.18 else 0.22 }))
        collector.clear()
        collect(collector, 10_000, List(14) { 0.2 })
        // A sample turned 12° at 12,800 breaks the 14-sample run, so counting starts again.
        collector.add(sample(12_800, 0.2, yaw = 12.0))
        assertNull(collect(collector, 13_000, List(15) { 0.2 }))
        // Fifteen samples from 13,000 to 15,800 were not enough; the sixteenth, at 16,000,
        // completes the calibration.
        assertNotNull(collector.add(sample(16_000, 0.2)))
        collector.clear()
        collect(collector, 20_000, List(8) { 0.2 })
        // Eight samples, a 1 s pause, then seven more give no calibration.
        assertNull(collect(collector, 22_400, List(7) { 0.2 }))
    }
}
