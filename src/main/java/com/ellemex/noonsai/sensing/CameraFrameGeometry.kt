/*
 * Builds a fixed description of one camera frame from its buffer size, crop, rotation and an
 * optional sensor-to-buffer matrix, then scores face landmarks against that frame as FaceSample
 * values. The constructor does all derivation once: sensorGeometry re-expresses size and crop in
 * sensor orientation, the verified flag checks the crop, and the signature strings are built from
 * whichever geometry is available. sample and qualityDiagnostics only read that state, measuring
 * in the upright (rotation-applied) image. Rect inputs and outputs are copied, so callers cannot
 * change the stored crop.
 */
package com.ellemex.noonsai.sensing

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import androidx.camera.core.ImageProxy
import com.ellemex.noonsai.core.FaceSample
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

class CameraFrameGeometry(
    val rawWidth: Int,
    val rawHeight: Int,
    crop: Rect,
    val metadataRotation: Int,
    val rotation: Int,
    private val cameraId: String,
    legacySensor: String,
    legacyFocal: String,
    sensorToBuffer: Matrix? = null,
    requireSensorTransform: Boolean = false,
) {
    /**
     * Buffer size and crop mapped back into sensor orientation, plus a key built from the rounded
     * mapped coordinates.
     */
    private data class SensorGeometry(
        val key: String,
        val width: Int,
        val height: Int,
        val crop: Rect,
    )

    /**
     * Rect is mutable, so it is copied here so that a later change to the caller's Rect cannot
     * alter the signatures.
     */
    private val capturedCrop = Rect(crop)
    /**
     * Rotations of 90 or 270 swap the axes, so a 640x480 buffer at 90 becomes 480x640.
     */
    val uprightSize = CameraImageRotation.uprightSize(rawWidth, rawHeight, rotation)
    /**
     * This is null both when no matrix is given and when sensorGeometry rejects the matrix.
     */
    private val sensor = sensorToBuffer?.let(::sensorGeometry)
    /**
     * The crop must be non-empty and lie inside the buffer; from() also demands a usable sensor
     * transform. For example, a crop right edge of 641 on a 640-wide buffer is unverified.
     */
    private val verified =
        (!requireSensorTransform || sensor != null) &&
            rawWidth > 0 && rawHeight > 0 && capturedCrop.left >= 0 && capturedCrop.top >= 0 &&
            capturedCrop.right <= rawWidth && capturedCrop.bottom <= rawHeight &&
            capturedCrop.width() > 0 && capturedCrop.height() > 0
    /**
     * Without sensor geometry, the canonical values fall back to the raw buffer values.
     */
    private val canonicalWidth = sensor?.width ?: rawWidth
    private val canonicalHeight = sensor?.height ?: rawHeight
    private val canonicalCrop = sensor?.crop ?: capturedCrop
    private val rawSignature = nativeSignature(rawWidth, rawHeight, capturedCrop)
    private val canonicalSignature = nativeSignature(canonicalWidth, canonicalHeight, canonicalCrop)
    /**
     * The larger dimension is always written first, so portrait and landscape buffers of one
     * camera give the same text.
     */
    val legacySignature =
        "$cameraId:${maxOf(canonicalWidth, canonicalHeight)}x${minOf(canonicalWidth, canonicalHeight)}:" +
            "sensor=$legacySensor;focal=$legacyFocal;crop=${canonicalCrop.left},${canonicalCrop.top}," +
            "${canonicalCrop.right},${canonicalCrop.bottom};zoom=1;extension=none:" +
            "rotated-diagonal-v1:1"

    /**
     * With sensor geometry, the key comes from the mapped field of view rather than the crop.
     * Without it, the raw signature is used, marked unverified when a transform was required.
     */
    val signature =
        if (sensor != null) {
            "$cameraId:${maxOf(rawWidth, rawHeight)}x${minOf(rawWidth, rawHeight)}:" +
                "sensor=$legacySensor;focal=$legacyFocal;fov=${sensor.key}:zoom1:" +
                "sensor-diagonal-v2"
        } else {
            rawSignature.let { if (requireSensorTransform) "unverified:$it" else it }
        }
    /**
     * An unverified frame offers no alternative signatures.
     */
    private val aliases =
        if (verified) setOf(rawSignature, canonicalSignature, legacySignature) else emptySet()

    /**
     * Each read returns a new copy of the stored crop.
     */
    val crop: Rect
        get() = Rect(capturedCrop)

    private fun nativeSignature(width: Int, height: Int, crop: Rect): String =
        "$cameraId:${width}x$height:$crop:zoom1:diagonal-v1"

    fun sample(
        capturedAt: Long,
        left: PointF,
        right: PointF,
        bounds: Rect,
        yaw: Double,
        pitch: Double,
        roll: Double,
    ): FaceSample {
        // All checks use upright coordinates, so the landmarks and bounds must already be in the
        // rotated image.
        val (width, height) = uprightSize
        val eyeDistance = hypot((left.x - right.x).toDouble(), (left.y - right.y).toDouble())
        val imageDiagonal = hypot(width.toDouble(), height.toDouble())
        // The eye span is relative to the image diagonal: eyes 100 px apart in a 480x640 frame
        // (diagonal 800) give 0.125.
        val eyeSpan = eyeDistance / imageDiagonal
        // The face counts as full only when its box is non-empty and lies entirely inside the
        // upright image.
        val fullFace =
            bounds.width() > 0 && bounds.height() > 0 && bounds.left >= 0 &&
                bounds.top >= 0 && bounds.right <= width && bounds.bottom <= height
        // The margin is 10% of the eye distance with a 2 px floor, so a 100 px eye distance gives
        // a 10 px margin.
        val margin = maxOf(2.0, eyeDistance * 0.10)
        // This is the fallback for a clipped box: it must be plausibly sized relative to the eyes,
        // and both eyes must stay clear of the image edge. With eyes 100 px apart, a 250x300 box
        // gives ratios of 2.5 and 3.0, which pass.
        val bounded = eyeDistance >= 2.0 &&
            bounds.width() / eyeDistance in 1.3..6.0 &&
            bounds.height() / eyeDistance in 1.3..7.0 &&
            left.clearOfImageEdge(margin, width, height) &&
            right.clearOfImageEdge(margin, width, height)
        // Both eyes must be finite and inside both the image and the box, and either the full-face
        // or the bounded test must also pass.
        val geometryMatchesCaptureFrame =
            verified && rotation in listOf(0, 90, 180, 270) &&
                eyeDistance >= 2.0 && left.usableEye(width, height, bounds) &&
                right.usableEye(width, height, bounds) && (fullFace || bounded)
        // The legacy signature is only exposed for verified frames.
        return FaceSample(capturedAt, eyeSpan, 1, yaw, pitch, roll, geometryMatchesCaptureFrame,
            signature = signature, legacySignature = if (verified) legacySignature else null,
            compatibleSignatures = aliases, fullFaceVisible = fullFace)
    }

    /**
     * Ranges are inclusive, and NaN coordinates fail the finiteness test.
     */
    private fun PointF.usableEye(width: Int, height: Int, bounds: Rect): Boolean =
        x.isFinite() && y.isFinite() && x in 0f..width.toFloat() && y in 0f..height.toFloat() &&
            x in bounds.left.toFloat()..bounds.right.toFloat() &&
            y in bounds.top.toFloat()..bounds.bottom.toFloat()

    /**
     * There is no explicit finiteness check here; NaN still fails, because every comparison with
     * NaN is false.
     */
    private fun PointF.clearOfImageEdge(margin: Double, width: Int, height: Int): Boolean =
        x >= margin && x <= width - margin && y >= margin && y <= height - margin

    /**
     * Reports the same checks as sample, but each one separately, as key=value text.
     */
    fun qualityDiagnostics(left: PointF, right: PointF, bounds: Rect): String {
        val (width, height) = uprightSize
        // This is the overlap of the box with the image: for a 480-wide image and box left -40,
        // right 160, it gives 160 of 200.
        val visibleWidth =
            (minOf(width, bounds.right) - maxOf(0, bounds.left)).coerceAtLeast(0)
        val visibleHeight =
            (minOf(height, bounds.bottom) - maxOf(0, bounds.top)).coerceAtLeast(0)
        val boxArea = bounds.width().toDouble() * bounds.height()
        // A 200x200 box with 160x200 visible gives 80. A zero-area box reports 0 rather than
        // dividing.
        val visiblePercent =
            if (boxArea > 0) (100.0 * visibleWidth * visibleHeight / boxArea).roundToInt() else 0
        val eyeDistance = hypot((left.x - right.x).toDouble(), (left.y - right.y).toDouble())
        val margin = maxOf(2.0, eyeDistance * 0.10)
        return "geometryVerified=$verified upright=${width}x$height " +
            "eyesInImage=${left.inImage(width, height) && right.inImage(width, height)} " +
            "eyesInBounds=${left.inBounds(bounds) && right.inBounds(bounds)} " +
            "eyeMarginClear=${left.clearOfMargin(margin, width, height) && right.clearOfMargin(margin, width, height)} " +
            "clippedLeft=${bounds.left < 0} clippedTop=${bounds.top < 0} " +
            "clippedRight=${bounds.right > width} clippedBottom=${bounds.bottom > height} " +
            "visibleFacePct=$visiblePercent"
    }

    private fun PointF.inImage(width: Int, height: Int): Boolean =
        x.isFinite() && y.isFinite() && x in 0f..width.toFloat() && y in 0f..height.toFloat()

    private fun PointF.inBounds(bounds: Rect): Boolean =
        x in bounds.left.toFloat()..bounds.right.toFloat() && y in bounds.top.toFloat()..bounds.bottom.toFloat()

    /**
     * Unlike clearOfImageEdge, this first requires the point to be finite and inside the image.
     */
    private fun PointF.clearOfMargin(margin: Double, width: Int, height: Int): Boolean =
        inImage(width, height) && x >= margin && x <= width - margin && y >= margin && y <= height - margin

    /**
     * Accepts only affine, uniformly scaled, axis-aligned matrices, where axis-aligned means
     * either straight or with the axes exchanged. It maps the buffer and crop back through the
     * inverse and expresses the crop as fractions of the mapped buffer. Any failed check yields
     * null.
     */
    private fun sensorGeometry(transform: Matrix): SensorGeometry? {
        if (rawWidth <= 0 || rawHeight <= 0) return null
        val values = FloatArray(9).also(transform::getValues)
        // Android Matrix values hold the perspective row at indices 6 to 8; it must be 0, 0, 1.
        if (values.any { !it.isFinite() } || abs(values[6]) > 1e-6 ||
            abs(values[7]) > 1e-6 || abs(values[8] - 1f) > 1e-6
        ) return null
        // These are the lengths of the images of the x and y unit vectors.
        val scaleX = hypot(values[0].toDouble(), values[3].toDouble())
        val scaleY = hypot(values[1].toDouble(), values[4].toDouble())
        if (scaleX <= 0 || scaleY <= 0) return null
        // The tolerance is relative: scales of 2.0 and 2.001 differ by 0.001, which exceeds
        // 0.0002, so the matrix is rejected.
        if (abs(scaleX - scaleY) > maxOf(scaleX, scaleY) * 1e-4) return null
        val epsilon = maxOf(scaleX, scaleY) * 1e-4
        // Straight means no skew terms; swapped means no scale terms, so x and y are exchanged.
        val straight = abs(values[1]) < epsilon && abs(values[3]) < epsilon
        val swapped = abs(values[0]) < epsilon && abs(values[4]) < epsilon
        if (!straight && !swapped) return null
        val inverse = Matrix()
        if (!transform.invert(inverse)) return null
        val full = RectF(0f, 0f, rawWidth.toFloat(), rawHeight.toFloat())
        val field = RectF(capturedCrop)
        // mapRect replaces each rect with the bounding box of its mapped corners.
        inverse.mapRect(full)
        inverse.mapRect(field)
        if (full.width() <= 0 || full.height() <= 0 || field.width() <= 0 || field.height() <= 0) return null
        val coordinates = listOf(full.left, full.top, full.right, full.bottom, field.left, field.top, field.right, field.bottom)
        if (coordinates.any { !it.isFinite() }) return null
        // Exchanged axes swap the target size, so 640x480 becomes 480x640.
        val targetWidth = if (swapped) rawHeight else rawWidth
        val targetHeight = if (swapped) rawWidth else rawHeight
        // For a mapped buffer 1280 wide with the field from 320 to 960 and a target width of 640,
        // the crop spans 160 to 480.
        val crop = Rect(
            (targetWidth * ((field.left - full.left) / full.width())).roundToInt(),
            (targetHeight * ((field.top - full.top) / full.height())).roundToInt(),
            (targetWidth * ((field.right - full.left) / full.width())).roundToInt(),
            (targetHeight * ((field.bottom - full.top) / full.height())).roundToInt(),
        )
        // Rounding keeps the key stable against tiny float differences.
        val transformKey = "buffer=${coordinates.take(4).coordinateKey()};crop=${coordinates.drop(4).coordinateKey()}"
        return SensorGeometry(transformKey, targetWidth, targetHeight, crop)
    }

    private fun List<Float>.coordinateKey(): String =
        joinToString(",") { it.roundToInt().toString() }

    companion object {
        /**
         * The same rotationDegrees fills both rotation parameters, and the sensor transform is
         * required.
         */
        fun from(proxy: ImageProxy, cameraId: String, legacySensor: String, legacyFocal: String) =
            CameraFrameGeometry(
                proxy.width,
                proxy.height,
                Rect(proxy.cropRect),
                proxy.imageInfo.rotationDegrees,
                proxy.imageInfo.rotationDegrees,
                cameraId,
                legacySensor,
                legacyFocal,
                Matrix(proxy.imageInfo.sensorToBufferTransformMatrix),
                requireSensorTransform = true,
            )
    }
}
