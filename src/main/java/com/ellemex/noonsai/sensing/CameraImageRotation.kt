/*
 * Converts between surface rotations, sensor rotation degrees and device orientation angles.
 * uprightSize swaps dimensions for quarter turns. PhysicalOrientation buckets raw orientation
 * angles into surface rotations under a lock, notifying its callback only when the bucket changes,
 * until it is closed.
 */
package com.ellemex.noonsai.sensing

import android.view.Surface

internal object CameraImageRotation {
    /**
     * Maps a surface rotation (0..3) to sensor rotation degrees through the
     * given callback; returns null for an out-of-range rotation or a result
     * that is not a right angle.
     */
    fun degrees(
        physicalSurfaceRotation: Int?,
        sensorRotationForTarget: (Int) -> Int,
    ): Int? {
        // The range check also rejects null, so the !! below cannot throw.
        if (physicalSurfaceRotation !in 0..3) return null
        val degrees = sensorRotationForTarget(physicalSurfaceRotation!!)
        return degrees.takeIf { it in listOf(0, 90, 180, 270) }
    }

    /**
     * Only the remainder by 180 matters, so 90, 270 and -90 all swap.
     */
    fun uprightSize(rawWidth: Int, rawHeight: Int, rotationDegrees: Int): Pair<Int, Int> =
        if (rotationDegrees % 180 == 0) rawWidth to rawHeight else rawHeight to rawWidth

    class PhysicalOrientation(
        initialSurfaceRotation: Int? = null,
        private val applyTarget: (Int) -> Unit = {},
    ) {
        // An out-of-range initial value becomes null.
        @Volatile var surfaceRotation: Int? = initialSurfaceRotation.takeIf { it in 0..3 }
            private set
        private var closed = false

        @Synchronized
        fun update(orientationDegrees: Int) {
            if (closed || orientationDegrees !in 0..359) return
            // The mapping runs opposite to the angle: 90 gives ROTATION_270, while 315 to 359 and
            // 0 to 44 give ROTATION_0.
            val next = when (orientationDegrees) {
                in 45..134 -> Surface.ROTATION_270
                in 135..224 -> Surface.ROTATION_180
                in 225..314 -> Surface.ROTATION_90
                else -> Surface.ROTATION_0
            }
            // The callback runs under the lock, and only on a change.
            if (next != surfaceRotation) {
                surfaceRotation = next
                applyTarget(next)
            }
        }

        @Synchronized
        fun close() {
            // After close, all updates are ignored, and the rotation reads null.
            closed = true
            surfaceRotation = null
        }
    }
}
