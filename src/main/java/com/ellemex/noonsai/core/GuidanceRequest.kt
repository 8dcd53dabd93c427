/*
 * Bundles one guidance request's identifiers, timing and alert mode, and the kind defaults to a
 * distance warning.
 */
package com.ellemex.noonsai.core

data class GuidanceRequest(
    val playbackId: Long,
    val episodeId: Long,
    val ordinal: Int,
    val requestedAtMs: Long,
    val capturedAtMs: Long,
    val mode: AlertMode,
    val kind: GuidanceOutputKind = GuidanceOutputKind.DISTANCE_WARNING,
)
