/*
 * Checks CameraFrameGeometry's face sampling and signatures, and CameraCalibrationIdentity's alias
 * linking. geometry builds a 640×480 frame with an adjustable crop, rotation, transform and
 * require flag. face samples eyes 80 px apart inside a central face box. The tests check the eye
 * span, in-frame flags and the signatures a calibration can match against.
 */
package com.ellemex.noonsai.sensing

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import com.ellemex.noonsai.core.Calibration
import com.ellemex.noonsai.core.DistanceModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraFrameGeometryTest {
    private fun geometry(crop: Rect = Rect(0, 0, 640, 480), rotation: Int = 0, transform: Matrix? = null, require: Boolean = false) =
        CameraFrameGeometry(640, 480, crop, rotation, rotation, "1", "S", "F", transform, require)

    private fun CameraFrameGeometry.face(left: PointF = PointF(280f, 240f), right: PointF = PointF(360f, 240f), bounds: Rect = Rect(220, 160, 420, 380)) =
        sample(1_000, left, right, bounds, 2.0, 1.0, 0.5)

    @Test
    fun verifiedFrameGivesEyeSpanOverTheDiagonalAndItsSignatures() {
        val frame = geometry()
        val sample = frame.face()
        // Eye span = 80 px / frame diagonal (√(640² + 480²) = 800) = 0.1.
        assertEquals(0.1, sample.eyeSpan, 1e-9)
        assertTrue(sample.inside && sample.fullFaceVisible)
        assertEquals(frame.signature, sample.signature)
        assertEquals(frame.legacySignature, sample.legacySignature)
        assertEquals(setOf(frame.signature, frame.legacySignature), sample.compatibleSignatures)
        assertTrue(DistanceModel.valid(sample))
    }

    @Test
    fun quarterTurnSwapsTheUprightFrameAndClippedFacesNeedClearEyes() {
        val turned = geometry(rotation = 90)
        // A 90° rotation swaps the upright size to 480×640.
        assertEquals(480 to 640, turned.uprightSize)
        // Eyes at x 470–478 with the box reaching 500 do not count as inside the frame once it is
        // turned.
        assertFalse(turned.face(left = PointF(470f, 240f), right = PointF(478f, 240f), bounds = Rect(440, 200, 500, 280)).inside)
        val clipped = geometry().face(bounds = Rect(-20, 160, 420, 380))
        // The face box runs past the left edge, yet the eyes are clear: the sample is inside but
        // does not show the full face.
        assertTrue(clipped.inside)
        assertFalse(clipped.fullFaceVisible)
    }

    @Test
    fun unverifiedFramesCarryNoInputSignatureAndNeverMatchAVerifiedOne() {
        // A 700-wide crop over a 640-wide buffer makes the frame unverified, with no legacy or
        // compatible signatures.
        val outside = geometry(crop = Rect(0, 0, 700, 480)).face()
        assertNull(outside.legacySignature)
        assertTrue(outside.compatibleSignatures.isEmpty())
        assertFalse(outside.inside)
        val skewed = Matrix().apply { setSkew(0.3f, 0f) }
        // With the require flag set, a skew transform gives an "unverified:" signature, while a
        // uniform 0.5 scale stays on the sensor-diagonal signature.
        assertTrue(geometry(transform = skewed, require = true).signature.startsWith("unverified:"))
        val scaled = Matrix().apply { setScale(0.5f, 0.5f) }
        assertTrue(geometry(transform = scaled, require = true).signature.endsWith("sensor-diagonal-v2"))
    }

    @Test
    fun identityLinksAliasesToTheSignatureFirstSeenWithThem() {
        val identity = CameraCalibrationIdentity()
        val first = geometry().face().copy(signature = "A")
        // On first sight, signature "A" takes the legacy signature into its compatible set, and
        // the legacy field is cleared.
        val resolved = identity.resolve(first)
        assertNull(resolved.legacySignature)
        assertEquals(first.compatibleSignatures + first.legacySignature!!, resolved.compatibleSignatures)
        // A calibration saved under the legacy signature then matches the resolved sample.
        assertTrue(DistanceModel.calibrationMatches(Calibration(0.1, first.legacySignature!!), resolved))
        // A different signature with the same legacy signature is not linked, so that calibration
        // does not match it.
        val other = identity.resolve(first.copy(signature = "B"))
        assertTrue(other.compatibleSignatures.isEmpty())
        assertFalse(DistanceModel.calibrationMatches(Calibration(0.1, first.legacySignature!!), other))
    }
}
