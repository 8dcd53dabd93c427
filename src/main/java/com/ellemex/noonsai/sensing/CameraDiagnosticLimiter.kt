package com.ellemex.noonsai.sensing

/** 카메라 guard 이유가 프레임 주기로 반복될 때 LogCat 압력을 제한합니다. */
class CameraDiagnosticLimiter {
    private var lastAt: Long? = null
    private var lastReason: String? = null

    @Synchronized
    /** 최소 250 ms를 보장하고 같은 이유는 5 초에 한 번만 남깁니다. */
    fun shouldLog(now: Long, reason: String): Boolean {
        val elapsed = lastAt?.let { now - it }
        // Example: "x" logs at 0, "y" at 300 logs, "y" at 3000 is skipped, and "y" at 5300 logs.
        if (elapsed != null && (elapsed < 250L || reason == lastReason && elapsed < 5_000L)) return false
        lastAt = now
        lastReason = reason
        return true
    }
}
