/*
 * Splits a session's elapsed time into measured, near, rest and unaccounted milliseconds. sample
 * adds each gap between consecutive samples; rest opens and closes rest spans, and samples are
 * ignored while one is open. finish reports the totals and counts a still-open rest up to the
 * given time.
 */
package com.ellemex.noonsai.core

class SessionAccounting(private val start: Long) {
    private var previous: Long? = null
    private var distance: Double? = null
    private var previousThreshold = 30
    private var valid = 0L
    private var near = 0L
    private var restTotal = 0L
    private var restStart: Long? = null

    fun sample(now: Long, distanceCm: Double?, threshold: Int) {
        if (restStart != null) return
        previous?.let {
            val delta = now - it
            // Only short gaps between two measured samples count; the interval is judged by the earlier sample.
            if (delta in 1..999 && distance != null && distanceCm != null) {
                valid += delta
                // The earlier sample's distance and threshold decide nearness. For example, 25 cm
                // against a threshold of 30 over a 200 ms gap adds 200 to near.
                if ((distance ?: return@let) < previousThreshold) near += delta
            }
        }
        previous = now; distance = distanceCm; previousThreshold = threshold
    }

    fun rest(now: Long, active: Boolean) {
        if (active && restStart == null) {
            restStart = now
            previous = null
            distance = null
        }
        if (!active && restStart != null) {
            restTotal += (now - restStart!!).coerceAtLeast(0)
            restStart = null
            // Clearing previous makes the first sample after a rest start a fresh interval, so the
            // rest span is not also counted as valid time.
            previous = null
        }
    }

    fun finish(now: Long): TimeTotals {
        val total = (now - start).coerceAtLeast(0)
        val rest = restTotal + (restStart?.let { (now - it).coerceAtLeast(0) } ?: 0L)
        return TimeTotals(
            totalMs = total,
            validMs = valid,
            nearMs = near,
            restMs = rest,
            unknownMs = (total - valid - rest).coerceAtLeast(0)
        )
    }
}
