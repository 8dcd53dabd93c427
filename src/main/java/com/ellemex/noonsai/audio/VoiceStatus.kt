/*
 * Holds an immutable snapshot of the voice guidance state: the status text and phase, the current
 * attempt, which voice profiles and phrases are available or prepared, the media volume, the
 * output device and text-to-speech readiness.
 */
package com.ellemex.noonsai.audio

import com.ellemex.noonsai.core.GuidanceOutputKind
import com.ellemex.noonsai.core.VoiceAttempt
import com.ellemex.noonsai.core.VoiceError
import com.ellemex.noonsai.core.VoiceProfile

/**
 * The defaults describe a state before any check: phase IDLE, no attempt and no block, empty
 * profile sets, and volume 0 out of a maximum of 15.
 */
data class VoiceStatus(
    val message: String = "음성 파일을 확인하고 있어요",
    val phase: String = "IDLE",
    val attempt: VoiceAttempt? = null,
    val available: Set<VoiceProfile> = emptySet(),
    val mediaVolume: Int = 0,
    val mediaMaximum: Int = 15,
    val output: String = "시스템이 선택한 출력 장치",
    val block: VoiceError? = null,
    val ttsReady: Boolean = false,
    val ttsStatus: String = "기기 대체 음성 준비 중",
    val previewRevision: Long = 0,
    val preparedProfiles: Set<VoiceProfile> = emptySet(),
    val availableByKind: Map<GuidanceOutputKind, Set<VoiceProfile>> = emptyMap(),
    val preparedPhrases: Set<VoiceAssetKey> = emptySet()
)
