/*
 * Stages a voice attempt reports, from the request through focus and playback to fallback.
 */
package com.ellemex.noonsai.core

enum class VoiceEventType {
    VOICE_REQUESTED,
    VOICE_PREPARING,
    FOCUS_RESULT,
    PLAYBACK_STARTED,
    PLAYBACK_COMPLETED,
    PLAYBACK_FAILED,
    PLAYBACK_CANCELLED,
    VOICE_FALLBACK
}
