/*
 * Selectable guidance voices with display labels and descriptions. Each profile and output kind
 * map to a resource name, and each kind also has its own spoken text.
 */
package com.ellemex.noonsai.core

enum class VoiceProfile(val id: String, val label: String, val description: String) {
    ADULT_MALE("adult_male", "성인 남자", "부드럽고 차분한 안내 목소리"),
    ADULT_FEMALE("adult_female", "성인 여자", "따뜻하고 안정적인 안내 목소리"),
    CHILD_BOY("child_boy", "어린아이 남자", "밝고 귀여운 안내 목소리"),
    CHILD_GIRL("child_girl", "어린아이 여자", "맑고 다정한 안내 목소리");

    val resourceName: String
        get() = "near_$id"

    /**
     * For ADULT_FEMALE, a distance warning maps to near_adult_female and a cover notice maps to
     * cover_notice_adult_female.
     */
    fun resourceName(kind: GuidanceOutputKind): String = when (kind) {
        GuidanceOutputKind.DISTANCE_WARNING -> resourceName
        GuidanceOutputKind.COVER_NOTICE -> "cover_notice_$id"
    }

    companion object {
        /**
         * Unknown or null ids fall back to CHILD_BOY, so every stored setting resolves to a
         * profile.
         */
        fun fromId(id: String?): VoiceProfile = entries.firstOrNull { it.id == id } ?: CHILD_BOY
    }
}

const val NEAR_PHRASE = "거리가 너무 가까워요."

const val COVER_NOTICE_PHRASE = "화면을 멈추겠습니다."

fun GuidanceOutputKind.phrase(): String = when (this) {
    GuidanceOutputKind.DISTANCE_WARNING -> NEAR_PHRASE
    GuidanceOutputKind.COVER_NOTICE -> COVER_NOTICE_PHRASE
}
