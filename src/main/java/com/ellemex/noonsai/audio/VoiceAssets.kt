/*
 * Defines voice asset lookup. An implementation that overrides only the methods without a kind
 * serves distance warnings alone, giving 0 or an empty set for every other kind.
 */
package com.ellemex.noonsai.audio

import com.ellemex.noonsai.core.GuidanceOutputKind
import com.ellemex.noonsai.core.VoiceProfile

interface VoiceAssets {
    fun resourceId(profile: VoiceProfile): Int
    fun resourceId(profile: VoiceProfile, kind: GuidanceOutputKind): Int =
        if (kind == GuidanceOutputKind.DISTANCE_WARNING) resourceId(profile) else 0
    fun available(): Set<VoiceProfile>
    fun available(kind: GuidanceOutputKind): Set<VoiceProfile> =
        if (kind == GuidanceOutputKind.DISTANCE_WARNING) available() else emptySet()
}
