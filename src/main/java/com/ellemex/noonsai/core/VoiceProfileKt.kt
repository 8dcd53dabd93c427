@file:JvmName("VoiceProfileKt")

package com.ellemex.noonsai.core

const val NEAR_PHRASE = "거리가 너무 가까워요."

const val COVER_NOTICE_PHRASE = "화면을 멈추겠습니다."

/**
 * Spoken text per output kind, matching the profile's recorded assets.
 */
fun GuidanceOutputKind.phrase(): String = when (this) {
    GuidanceOutputKind.DISTANCE_WARNING -> NEAR_PHRASE
    GuidanceOutputKind.COVER_NOTICE -> COVER_NOTICE_PHRASE
}
