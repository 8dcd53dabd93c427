package com.ellemex.noonsai.audio

import com.ellemex.noonsai.core.VoiceProfile

// True once the wait can end: the revision has moved on, a voice is available,
// TTS is ready, or TTS is no longer being prepared.
fun isPreviewReady(
    status: VoiceStatus,
    requestedRevision: Long,
    profile: VoiceProfile,
): Boolean = status.previewRevision != requestedRevision ||
    status.available.contains(profile) ||
    status.available.contains(VoiceProfile.ADULT_FEMALE) ||
    status.ttsReady ||
    !status.ttsStatus.contains("준비 중")
