/*
 * Holds the user's settings as one immutable value, with these defaults: not onboarded, no
 * calibration, 20-minute breaks, light enabled, the CHILD_BOY voice and VOICE_PRIORITY audio.
 */
package com.ellemex.noonsai.core

data class AppSettings(
    val nickname: String = "우리 아이",
    val deviceName: String = "가족 휴대폰",
    val guidance: GuideSettings = GuideSettings(),
    val breakMinutes: Int = 20,
    val lightEnabled: Boolean = true,
    val calibration: Calibration? = null,
    val onboarded: Boolean = false,
    val alertModeConfirmed: Boolean = true,
    val voiceProfile: VoiceProfile = VoiceProfile.CHILD_BOY,
    val audioPriority: AudioPriority = AudioPriority.VOICE_PRIORITY
)
