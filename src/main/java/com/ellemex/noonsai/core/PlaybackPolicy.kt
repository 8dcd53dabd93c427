/*
 * Drives one voice playback at a time through request, start, completion, failure, timeout and
 * cancellation, and returns PlaybackEffect lists for the caller to carry out. Each request cancels
 * the current attempt and plans at most one fallback target. Callers report backend outcomes by
 * attempt key and must call tick with the time so that deadlines fire. Reports for a key that is
 * no longer current yield no effects.
 */
package com.ellemex.noonsai.core

import java.util.concurrent.atomic.AtomicLong

class PlaybackPolicy {
    var current: VoiceAttempt? = null
        private set
    val started: Boolean get() = startedAt != null
    private var requestedAt = 0L
    private var startedAt: Long? = null
    /**
     * Start deadline of the current attempt; a retry sets it to requestedAt plus the total limit
     * rather than giving it a fresh window.
     */
    private var attemptDeadline = 0L
    private var attemptsUsed = 0
    private var fallback: Target? = null

    fun request(
        request: VoiceRequest, now: Long, localProfiles: Set<VoiceProfile>, ttsReady: Boolean,
        block: VoiceError? = null
    ): List<PlaybackEffect> {
        val effects = cancel(now).toMutableList()
        val attempt = VoiceAttempt(
            VoiceKey(request.owner, request.sessionId, request.actionId, attempts.incrementAndGet()),
            request.profile, request.profile, VoiceBackend.LOCAL, request.gain, request.kind, request.priority
        )
        current = attempt
        requestedAt = now
        startedAt = null
        attemptsUsed = 1
        // A non-female request falls back to local ADULT_FEMALE if it is installed, else to TTS if
        // ready; an ADULT_FEMALE request can only fall back to TTS.
        fallback = when {
            request.profile != VoiceProfile.ADULT_FEMALE && localProfiles.contains(VoiceProfile.ADULT_FEMALE) ->
                Target(VoiceBackend.LOCAL, VoiceProfile.ADULT_FEMALE)
            ttsReady -> Target(VoiceBackend.TTS, null)
            else -> null
        }
        // E.g. a request at 0 with a fallback gets a first deadline of 1200, which leaves room to
        // retry within the 3000 total.
        attemptDeadline = now + if (fallback != null) FIRST_LOCAL_LIMIT_MS else TOTAL_START_LIMIT_MS
        effects += event(attempt, VoiceEventType.VOICE_REQUESTED, now)
        effects += event(attempt, VoiceEventType.VOICE_PREPARING, now)
        effects += when {
            block != null -> finish(VoiceEventType.PLAYBACK_FAILED, now, block)
            // Routed through failed, so a missing asset can switch straight to the fallback.
            !localProfiles.contains(request.profile) -> failed(attempt.key, VoiceError.ASSET_MISSING, now)
            else -> listOf(PlaybackEffect.Play(attempt))
        }
        return effects
    }

    fun playbackStarted(key: VoiceKey, now: Long): List<PlaybackEffect> = current
        ?.takeIf { it.key == key }
        ?.let { attempt ->
            when {
                started -> emptyList()
                // A start reported at or after the deadline counts as a timeout, which may retry
                // or fail.
                now >= attemptDeadline -> tick(now)
                else -> {
                    startedAt = now
                    listOf(event(attempt, VoiceEventType.PLAYBACK_STARTED, now))
                }
            }
        } ?: emptyList()

    fun playbackCompleted(key: VoiceKey, now: Long): List<PlaybackEffect> = when {
        current?.key != key -> emptyList()
        // Completion without a reported start fails and is never retried.
        startedAt == null -> finish(VoiceEventType.PLAYBACK_FAILED, now, VoiceError.PLAYBACK_ERROR)
        now - startedAt!! >= COMPLETION_LIMIT_MS -> finish(
            VoiceEventType.PLAYBACK_FAILED, now, VoiceError.COMPLETION_TIMEOUT
        )
        else -> finish(VoiceEventType.PLAYBACK_COMPLETED, now)
    }

    fun failed(key: VoiceKey, error: VoiceError, now: Long): List<PlaybackEffect> = current
        ?.takeIf { it.key == key }
        ?.let { attempt ->
            val target = fallback
            // Any one of these ends the attempt: already playing, retry used, no fallback, 3 s
            // since the request, or a non-retryable error.
            if (started || attemptsUsed >= 2 || target == null || now - requestedAt >= TOTAL_START_LIMIT_MS ||
                error !in RETRYABLE_ERRORS
            ) {
                finish(VoiceEventType.PLAYBACK_FAILED, now, error)
            } else {
                // Retry once on the fallback target under a fresh attempt key.
                val key = VoiceKey(
                    attempt.key.owner, attempt.key.sessionId, attempt.key.actionId, attempts.incrementAndGet()
                )
                val next = attempt.copy(
                    key = key, actualProfile = target.profile, backend = target.backend
                )
                current = next
                attemptsUsed += 1
                fallback = null
                // E.g. if the request came at 0 and the retry at 1200, the fallback must start by
                // 3000.
                attemptDeadline = requestedAt + TOTAL_START_LIMIT_MS
                listOf(
                    PlaybackEffect.Stop(attempt.key),
                    event(next, VoiceEventType.VOICE_FALLBACK, now, error),
                    event(next, VoiceEventType.VOICE_PREPARING, now),
                    PlaybackEffect.Play(next)
                )
            }
        } ?: emptyList()

    fun tick(now: Long): List<PlaybackEffect> = current?.let { attempt ->
        when {
            // Once started, only the 6 s completion limit applies; before that the 3 s total fails
            // outright and is checked before the per-attempt deadline, which goes through failed
            // and may retry.
            startedAt != null && now - startedAt!! >= COMPLETION_LIMIT_MS -> finish(
                VoiceEventType.PLAYBACK_FAILED, now, VoiceError.COMPLETION_TIMEOUT
            )
            startedAt != null -> emptyList()
            now - requestedAt >= TOTAL_START_LIMIT_MS -> finish(
                VoiceEventType.PLAYBACK_FAILED, now, VoiceError.START_TIMEOUT
            )
            now >= attemptDeadline -> failed(attempt.key, VoiceError.START_TIMEOUT, now)
            else -> emptyList()
        }
    } ?: emptyList()

    /**
     * A null owner or sessionId matches any; no match gives no effects.
     */
    fun cancel(now: Long, owner: VoiceOwner? = null, sessionId: String? = null): List<PlaybackEffect> = current
        ?.takeIf { (owner == null || it.key.owner == owner) && (sessionId == null || it.key.sessionId == sessionId) }
        ?.let { finish(VoiceEventType.PLAYBACK_CANCELLED, now) } ?: emptyList()

    /**
     * Clearing current turns later reports for this key into no-ops; attemptsUsed and the deadline
     * are reset by the next request.
     */
    private fun finish(type: VoiceEventType, now: Long, error: VoiceError? = null): List<PlaybackEffect> {
        val attempt = current ?: return emptyList()
        current = null
        startedAt = null
        fallback = null
        return listOf(PlaybackEffect.Stop(attempt.key), event(attempt, type, now, error))
    }

    private fun event(attempt: VoiceAttempt, type: VoiceEventType, now: Long, error: VoiceError? = null) =
        PlaybackEffect.Event(VoiceEvent(attempt, type, now, error))

    /**
     * profile is null for the TTS backend.
     */
    private data class Target(val backend: VoiceBackend, val profile: VoiceProfile?)

    private companion object {
        const val FIRST_LOCAL_LIMIT_MS = 1_200L
        const val TOTAL_START_LIMIT_MS = 3_000L
        const val COMPLETION_LIMIT_MS = 6_000L
        // Shared by every PlaybackPolicy instance, so attempt numbers keep rising across
        // instances.
        val attempts = AtomicLong()
        // Errors that may be retried once on the fallback target.
        val RETRYABLE_ERRORS = setOf(
            VoiceError.ASSET_MISSING,
            VoiceError.ASSET_DECODE_FAILED,
            VoiceError.PLAYBACK_ERROR,
            VoiceError.START_TIMEOUT,
        )
    }
}
