/*
 * Closed set of commands for speech, gain, vibration and cover output, so a when over it needs no
 * else branch.
 */
package com.ellemex.noonsai.core

sealed interface GuideAction {
    data class RaiseGain(val id: Long, val gain: Float) : GuideAction
    /**
     * Omitting kind makes this a distance warning, as in Vibrate.
     */
    data class Speak(
        val id: Long,
        val level: Int,
        val gain: Float,
        val kind: GuidanceOutputKind = GuidanceOutputKind.DISTANCE_WARNING,
    ) : GuideAction
    data class Vibrate(
        val id: Long,
        val level: Int,
        val kind: GuidanceOutputKind = GuidanceOutputKind.DISTANCE_WARNING,
    ) : GuideAction
    data object StopFeedback : GuideAction
    data class Cover(val id: Long) : GuideAction
    data object HideCover : GuideAction
}
