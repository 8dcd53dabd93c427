/*
 * Tracks camera frame and analysis timestamps to detect stalls and to limit recovery attempts.
 * Callers feed it start, frame and analysis events with a clock value. poll reports a stall kind
 * only when it changes. requestRecovery grants at most two restarts, spaced at least four seconds
 * apart, and only for frame stalls.
 */
package com.ellemex.noonsai.sensing

internal class CameraStreamHealth {
    private var startedAt: Long? = null
    private var lastFrameAt: Long? = null
    private var analysisAt: Long? = null
    private var reported: Stall? = null
    private var recoveries = 0
    private var recoveryAt: Long? = null
    private var closed = false

    @Synchronized
    fun start(now: Long) {
        if (!closed && startedAt == null) startedAt = now
    }

    @Synchronized
    fun frame(now: Long) {
        if (!closed) {
            lastFrameAt = now
            reported = null
        }
    }

    @Synchronized
    fun analysisStarted(now: Long) {
        if (!closed) analysisAt = now
    }

    @Synchronized
    fun analysisFinished() {
        analysisAt = null
    }

    private fun stall(now: Long): Stall? {
        if (closed) return null
        val started = startedAt ?: return null
        val analysis = analysisAt
        if (analysis != null) {
            return if (now - analysis >= ANALYSIS_STALL_MS) Stall.ANALYSIS else null
        }
        return if (now - (lastFrameAt ?: started) >= FRAME_STALL_MS) Stall.FRAMES else null
    }

    @Synchronized
    fun poll(now: Long): Stall? {
        val stall = stall(now)
        // An unchanged state returns null, so a stall is announced once. A new frame clears
        // reported, so a later stall is reported again.
        if (stall == reported) return null
        reported = stall
        return stall
    }

    @Synchronized
    fun requestRecovery(now: Long, allowed: Boolean): Boolean {
        val due = recoveryAt?.let { now - it >= RECOVERY_INTERVAL_MS } ?: true
        // Example: frames stop at 1000 and now is 3000, which gives a FRAMES stall. The first
        // grant sets recoveryAt to 3000, so the next grant needs a now of at least 7000.
        if (!allowed || recoveries >= MAX_RECOVERIES || stall(now) != Stall.FRAMES || !due) return false
        recoveryAt = now
        recoveries += 1
        return true
    }

    @Synchronized
    fun close() {
        closed = true
        analysisAt = null
    }

    internal enum class Stall {
        FRAMES,
        ANALYSIS
    }

    private companion object {
        const val FRAME_STALL_MS = 2_000L
        const val ANALYSIS_STALL_MS = 2_000L
        const val RECOVERY_INTERVAL_MS = 4_000L
        const val MAX_RECOVERIES = 2
    }
}
