/*
 * Two ways spoken guidance can compete with other apps' audio, each with a display label and a
 * description.
 */
package com.ellemex.noonsai.core

enum class AudioPriority(
    val label: String,
    val description: String,
) {
    VOICE_PRIORITY(
        label = "안내 음성 우선",
        description = "다른 앱에 일시 중단을 요청해요. 일부 앱은 영상도 잠시 멈출 수 있어요.",
    ),
    DUCK_MEDIA(
        label = "영상 소리 낮추기",
        description = "지원하는 앱의 소리를 낮춰요. 완전히 무음이 되지는 않아요.",
    ),
    ;

    companion object {
        /**
         * Matches on the enum name; null or unknown ids fall back to VOICE_PRIORITY.
         */
        fun fromId(id: String?): AudioPriority = entries.firstOrNull { it.name == id } ?: VOICE_PRIORITY
    }
}
