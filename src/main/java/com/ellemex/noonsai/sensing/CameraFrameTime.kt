package com.ellemex.noonsai.sensing

import androidx.camera.core.ImageProxy

internal object CameraFrameTime {
    /**
     * Returns the image timestamp in milliseconds only when it is a realtime
     * timestamp, positive, not after the callback time and no more than
     * 500 ms older than it.
     */
    fun captureElapsedMs(proxy: ImageProxy, elapsedNanos: Long, realtime: Boolean): Long? {
        if (!realtime) return null
        val captured = proxy.imageInfo.timestamp
        // Rejects timestamps from a clock ahead of the callback clock or delivered more than 500
        // ms late, either of which would misplace the sample in time.
        if (captured <= 0 ||
            captured > elapsedNanos ||
            elapsedNanos - captured > MAX_CALLBACK_DELAY_NS
        ) return null
        // Integer division truncates nanoseconds, so 1,999,999 ns becomes 1 ms.
        return captured / 1_000_000L
    }

    private const val MAX_CALLBACK_DELAY_NS = 500_000_000L
}
