// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no reachable registry
// serves. It holds only the members FaceCamera calls. The detector itself is not rebuilt: process()
// completes, through a real play-services Task, with no faces.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

object FaceDetection {
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetector internal constructor(val options: FaceDetectorOptions) {
    /**
     * Completes at once with an empty list whatever the image holds, unlike ML Kit, which runs
     * detection and returns the faces found.
     */
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(emptyList())

    /**
     * Does nothing here, whereas ML Kit's close releases the detector.
     */
    fun close() = Unit
}

class FaceDetectorOptions private constructor(
    val performanceMode: Int,
    val landmarkMode: Int,
    val trackingEnabled: Boolean,
) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var landmarkMode = LANDMARK_MODE_NONE
        private var tracking = false

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
        fun enableTracking() = apply { tracking = true }
        fun build() = FaceDetectorOptions(performanceMode, landmarkMode, tracking)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_NONE = 1
        const val LANDMARK_MODE_ALL = 2
    }
}

class FaceLandmark(val landmarkType: Int, val position: PointF) {
    companion object {
        const val LEFT_EYE = 1
        const val RIGHT_EYE = 2
    }
}

class Face(
    val boundingBox: Rect,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float,
    val trackingId: Int?,
    private val landmarks: List<FaceLandmark>,
) {
    fun getLandmark(type: Int): FaceLandmark? = landmarks.firstOrNull { it.landmarkType == type }
}
