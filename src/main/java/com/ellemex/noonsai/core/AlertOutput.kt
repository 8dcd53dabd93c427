/*
 * Contract for an alert player; the kind-aware play overload ignores kind by default, and
 * raiseGain does nothing unless overridden.
 */
package com.ellemex.noonsai.core

interface AlertOutput {
    val available: Boolean
    fun play(id: Long, level: Int, gain: Float)
    fun play(id: Long, level: Int, gain: Float, kind: GuidanceOutputKind) = play(id, level, gain)
    fun raiseGain(id: Long, gain: Float) = Unit
    fun stop()
}
