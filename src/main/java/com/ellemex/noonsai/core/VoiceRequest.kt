/*
 * Holds one voice output request, defaulting to a distance warning at voice priority.
 */
package com.ellemex.noonsai.core

data class VoiceRequest(val owner: VoiceOwner, val sessionId: String, val actionId: Long, val profile: VoiceProfile, val gain: Float, val kind: GuidanceOutputKind = GuidanceOutputKind.DISTANCE_WARNING, val priority: AudioPriority = AudioPriority.VOICE_PRIORITY)
