/*
 * Reasons a voice attempt can fail, covering assets, audio focus, calls, speech engine readiness,
 * timeouts and routing.
 */
package com.ellemex.noonsai.core

enum class VoiceError {
    ASSET_MISSING,
    ASSET_DECODE_FAILED,
    AUDIO_MUTED,
    CALL_ACTIVE,
    FOCUS_DENIED,
    FOCUS_LOST,
    TTS_NOT_READY,
    TTS_KOREAN_MISSING,
    START_TIMEOUT,
    COMPLETION_TIMEOUT,
    PLAYBACK_ERROR,
    ROUTE_CHANGED
}
