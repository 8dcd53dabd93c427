/*
 * One voice playback attempt: the requested profile, the profile actually used if known, the
 * backend, gain, output kind and priority.
 */
package com.ellemex.noonsai.core

data class VoiceAttempt(
    val key: VoiceKey,
    val requestedProfile: VoiceProfile,
    val actualProfile: VoiceProfile?,
    val backend: VoiceBackend,
    val gain: Float,
    val kind: GuidanceOutputKind = GuidanceOutputKind.DISTANCE_WARNING,
    val priority: AudioPriority = AudioPriority.VOICE_PRIORITY
)
