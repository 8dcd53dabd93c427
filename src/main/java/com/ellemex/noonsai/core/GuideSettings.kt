/*
 * Holds guidance settings, and construction throws IllegalArgumentException for out-of-range
 * values.
 */
package com.ellemex.noonsai.core

data class GuideSettings(
    val thresholdCm: Int = 30,
    val maxGain: Float = 0.8f,
    val voiceEnabled: Boolean = true,
    val coverEnabled: Boolean = true,
    val alertMode: AlertMode = AlertMode.VOICE,
) {
    init {
        // Both bounds are inclusive, and the default of 30 passes.
        require(thresholdCm in 20..60)
        require(maxGain.isFinite() && maxGain in 0.2f..1f)
    }
}
