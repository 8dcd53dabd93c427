/*
 * Resolves raw resources for each voice profile and output kind by name in the app's own package,
 * and reports which profiles have a usable resource. The overloads without a kind use distance
 * warnings.
 */
package com.ellemex.noonsai.audio

import android.content.Context
import com.ellemex.noonsai.core.GuidanceOutputKind
import com.ellemex.noonsai.core.VoiceProfile

class BundledVoiceAssets(
    private val context: Context,
) : VoiceAssets {

    override fun resourceId(profile: VoiceProfile): Int =
        resourceId(profile, GuidanceOutputKind.DISTANCE_WARNING)

    override fun resourceId(profile: VoiceProfile, kind: GuidanceOutputKind): Int {
        val shippedResourceName = profile.resourceName(kind)
        // getIdentifier returns 0 when no raw resource has that name, and available treats 0 as
        // missing.
        return context.resources.getIdentifier(
            shippedResourceName,
            "raw",
            context.packageName,
        )
    }

    override fun available(): Set<VoiceProfile> = available(GuidanceOutputKind.DISTANCE_WARNING)

    override fun available(kind: GuidanceOutputKind): Set<VoiceProfile> =
        VoiceProfile.entries.filter { profile ->
            val resId = resourceId(profile, kind)
            // Only resources with content beyond a 44-byte header count as available.
            resId != 0 && runCatching {
                // Any exception while opening the descriptor counts as unavailable instead of
                // propagating.
                context.resources.openRawResourceFd(resId).use { descriptor ->
                    descriptor.length > 44
                }
            }.getOrDefault(false)
        }.toSet()
}
