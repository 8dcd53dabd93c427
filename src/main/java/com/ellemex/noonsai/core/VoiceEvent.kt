/*
 * A timestamped step of a voice attempt, with an optional error.
 */
package com.ellemex.noonsai.core

data class VoiceEvent(
    val attempt: VoiceAttempt,
    val type: VoiceEventType,
    val at: Long,
    val error: VoiceError? = null
)
