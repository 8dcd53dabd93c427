/*
 * Decides whether the too-close state is on. It turns on immediately below the threshold and turns
 * off only after 1.5 seconds at threshold+5 cm or more.
 */
package com.ellemex.noonsai.core

class DistanceDisplayPolicy {
    private var near = false
    private var recoveredAt: Long? = null

    fun update(now: Long, estimateCm: Double?, threshold: Int): Boolean {
        // A missing or non-finite estimate clears the state and the recovery timer at once.
        if (estimateCm == null || !estimateCm.isFinite()) {
            near = false
            recoveredAt = null
            return false
        }
        when {
            estimateCm < threshold -> {
                near = true
                recoveredAt = null
            }

            // Between threshold and threshold+5 the state holds and the recovery timer restarts.
            // For example, with threshold 40, a reading of 42 cm keeps near true.
            estimateCm >= threshold + 5 -> {
                val start = recoveredAt ?: now.also { recoveredAt = it }
                if (now - start >= 1_500) near = false
            }

            else -> recoveredAt = null
        }
        return near
    }
}
