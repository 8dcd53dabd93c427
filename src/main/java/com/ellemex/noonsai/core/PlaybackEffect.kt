/*
 * Commands returned to the caller: play an attempt, stop a key, or publish an event.
 */
package com.ellemex.noonsai.core

sealed interface PlaybackEffect {
    data class Play(val attempt: VoiceAttempt) : PlaybackEffect
    data class Stop(val key: VoiceKey) : PlaybackEffect
    data class Event(val event: VoiceEvent) : PlaybackEffect
}
