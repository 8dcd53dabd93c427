/*
 * Pairs a voice profile with an output kind to identify one asset.
 */
package com.ellemex.noonsai.audio

import com.ellemex.noonsai.core.GuidanceOutputKind
import com.ellemex.noonsai.core.VoiceProfile

data class VoiceAssetKey(
    val profile: VoiceProfile,
    val kind: GuidanceOutputKind,
)
