package com.ellemex.noonsai.sensing

import com.ellemex.noonsai.core.FaceSample

/** 구형 카메라 서명과 새 프레임 전용 서명을 시간 순서대로 하나의 보정 identity에 연결합니다. */
class CameraCalibrationIdentity {
    // 각 별칭을 처음 함께 관찰된 signature에 고정합니다.
    private val seen = linkedMapOf<String, String>()

    /** 현재 signature에 연결된 별칭만 보정 별칭으로 담아 반환합니다. */
    fun resolve(sample: FaceSample): FaceSample {
        val aliases = linkedSetOf<String>()
        for (candidate in sample.compatibleSignatures + listOfNotNull(sample.legacySignature)) {
            // The first signature seen with a candidate owns it for good. If "a" was first seen
            // with S1, a later sample with S2 does not get "a" as an alias.
            val existing = seen.getOrPut(candidate) { sample.signature }
            if (existing == sample.signature) aliases += candidate
        }
        return sample.copy(legacySignature = null, compatibleSignatures = aliases)
    }
}
