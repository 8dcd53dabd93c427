/*
 * Derives a dark flag from lux readings: sample() timestamps the start of low or high runs, and
 * tick() flips the flag from them.
 */
package com.ellemex.noonsai.core

class LightPolicy {
    var dark = false
        private set
    private var low: Long? = null
    private var high: Long? = null

    fun sample(now: Long, lux: Float) {
        // NaN or negative readings are ignored, leaving any running timer intact.
        if (!lux.isFinite() || lux < 0f) return
        if (lux < 50f) {
            if (low == null) low = now
            high = null
        } else if (lux >= 80f) {
            if (high == null) high = now
            low = null
        } else {
            low = null
            high = null
        }
    }

    // Switches only after the light level has stayed low (or high) for 5 seconds.
    fun tick(now: Long): Boolean {
        // For example, a low run that starts at 1000 makes dark true at tick(6000).
        if (!dark && low?.let { now - it >= 5_000 } == true) dark = true
        if (dark && high?.let { now - it >= 5_000 } == true) dark = false
        return dark
    }
}
