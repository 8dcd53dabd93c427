/*
 * Turns timestamped distance samples into proximity feedback: spoken or vibrated distance
 * warnings, then a cover notice followed by an on-screen cover. The host feeds captures to
 * sample() and calls tick() regularly, then carries out the returned GuideAction list. It reports
 * progress back through the start, done, failed and coverShown/coverFailed callbacks, each keyed
 * by the action id it was given. The integer stage records progress: 0 idle, 1 requested, 2
 * playing, 4 between outputs, 5 awaiting cover, 6 cover showing, 7 failed and 8 tracking lost.
 * Each new request or invalidation takes a fresh id from serial, so callbacks carrying an older id
 * are ignored.
 */
package com.ellemex.noonsai.core

class GuidanceEngine(
    private var settings: GuideSettings = GuideSettings(),
    private val externalVoiceWatchdog: Boolean = false,
) {
    /**
     * Highest capture time accepted so far; samples captured at or before it are treated as
     * duplicates or out of order and only tick.
     */
    private var newestCapture: Long? = null
    /**
     * Id that every host callback must match; it is replaced on each request, cover request and
     * invalidation.
     */
    private var actionId = 0L
    var currentRequest: GuidanceRequest? = null
        private set
    /**
     * Time of the latest feedback or cover request; the start timeout and the cover
     * acknowledgement timeout are measured from it.
     */
    private var requestedAt = 0L
    private var startedAt: Long? = null
    private var serial = 0L
    /**
     * Counts failures in a row; after the fourth (more than MAX_OUTPUT_RETRIES), a block stays
     * until recoverFeedback, configure or reset clears it.
     */
    private var outputFailures = 0
    private var retryFeedbackAt = Long.MIN_VALUE
    /**
     * Request that last completed successfully; it is cleared at the start of each done callback,
     * so a rejected callback leaves it null.
     */
    var acceptedCompletionRequest: GuidanceRequest? = null
        private set
    var episodeId = 0L
        private set
    var stage = 0
        private set
    var completedCount = 0
        private set
    var noticeCompleted = false
        private set
    /**
     * Non-null while the cover is showing; sample, cancelEpisode and enterUnknown do nothing until
     * tick reaches this time and resets.
     */
    var coverDeadline: Long? = null
        private set
    var feedbackBlocked = false
        private set
    private var coverPresentationFailed = false
    private var heldContinuity: String? = null
    /**
     * Earliest time the next request may start: 250 ms after a completion, or the retry time after
     * a failure.
     */
    private var nextPlaybackAt = Long.MIN_VALUE
    private var outputGain = 0f

    private var lastSample: Long? = null
    private var distance: Double? = null
    private var continuity: String? = null
    /**
     * Captures at or before this time are ignored, so after a recovery or clear only fresh
     * captures can drive feedback.
     */
    private var captureAfter = Long.MIN_VALUE
    private var unknownSince: Long? = null
    private var episodeActive = false
    private var selectedOutputReady = true
    private var selectedCoverAvailable = true

    /**
     * True only when the cover is enabled but the host reported it unavailable or it failed to
     * show earlier in this episode.
     */
    val coverLimited: Boolean get() = settings.coverEnabled &&
        (!selectedCoverAvailable || coverPresentationFailed)

    fun sample(
        now: Long,
        distanceCm: Double?,
        capturedAt: Long = now,
        outputReady: Boolean = true,
        continuityToken: String? = null,
        coverAvailable: Boolean = true,
    ): List<GuideAction> {
        selectedOutputReady = outputReady
        selectedCoverAvailable = coverAvailable
        if (coverDeadline != null) return tick(now)
        // Rejects bad capture times, e.g. now=1000 with capturedAt=400 is 600 ms old, over 500, so
        // tracking counts as lost.
        if (capturedAt <= 0L || capturedAt > now || now - capturedAt > SAMPLE_MAX_AGE_MS) {
            return enterUnknown(now)
        }
        if (capturedAt <= captureAfter || newestCapture?.let { capturedAt <= it } == true) return tick(now)
        val actions = mutableListOf<GuideAction>()
        lastSample?.let {
            // A gap between captures marks tracking lost at the moment the previous sample
            // expired, e.g. 1000 then 1700 gives unknown at 1501.
            if (capturedAt - it > SAMPLE_MAX_AGE_MS) actions += enterUnknown(it + SAMPLE_MAX_AGE_MS + 1)
        }
        newestCapture = capturedAt
        // Non-finite, zero or negative distances count as no reading.
        val sampleDistance = distanceCm?.takeIf { it.isFinite() && it > 0 }
        if (sampleDistance == null) {
            // A missing reading under a different token cannot resume the old episode, so it ends
            // first.
            if (continuityToken != null && continuity?.let { it != continuityToken } == true) {
                actions += cancelEpisode()
            }
            actions += enterUnknown(now)
            return actions
        }
        // A far sample ends any episode but is still recorded as the latest sample.
        if (sampleDistance >= settings.thresholdCm) {
            actions += cancelEpisode()
            lastSample = capturedAt
            distance = sampleDistance
            continuity = continuityToken
            return actions
        }
        // A held episode resumes only if tracking returns within the hold window with the same token.
        unknownSince?.let {
            val elapsed = now - it
            // E.g. with unknownSince=2000 and the same token, a sample at 2900 resumes, while one
            // at 3100 (or a negative elapsed) cancels.
            if (elapsed in 0..UNKNOWN_HOLD_MS && continuityToken != null && continuityToken == heldContinuity) {
                unknownSince = null
                heldContinuity = null
                stage = if (episodeActive) 4 else 0
            } else actions += cancelEpisode()
        }
        if (episodeActive && continuity != null && continuityToken != continuity) {
            actions += cancelEpisode()
        }
        lastSample = capturedAt
        distance = sampleDistance
        continuity = continuityToken
        actions += tick(now)
        return actions
    }

    fun tick(
        now: Long,
        outputReady: Boolean = selectedOutputReady,
        coverAvailable: Boolean = selectedCoverAvailable,
    ): List<GuideAction> {
        selectedOutputReady = outputReady
        selectedCoverAvailable = coverAvailable
        // While the cover shows nothing else runs; at the deadline reset hides it.
        coverDeadline?.let { deadline ->
            return if (now < deadline) emptyList() else reset(now)
        }
        if (!hasValidNearSample(now)) {
            // An expired sample marks tracking lost from its expiry time, e.g. lastSample 1000 and
            // now 1800 give 1501.
            val expiredAt = lastSample?.takeIf { it <= now && now - it > SAMPLE_MAX_AGE_MS }
                ?.let { it + SAMPLE_MAX_AGE_MS + 1 } ?: now
            return enterUnknown(expiredAt, now)
        }
        // The cover fails if it became limited, if output is not ready, or if coverShown did not
        // come within 1000 ms.
        if (stage == 5 && (coverLimited || !selectedOutputReady || now - requestedAt >= COVER_ACK_TIMEOUT_MS)) {
            return coverFailed(actionId, now)
        }
        // A cover notice in flight is dropped when the cover cannot be shown; with coverLimited
        // now true, the next request will be a distance warning.
        if (currentRequest?.kind == GuidanceOutputKind.COVER_NOTICE && coverLimited) {
            invalidateOutput()
            noticeCompleted = false
            stage = 4
            nextPlaybackAt = now + SENTENCE_GAP_MS
            return listOf(GuideAction.StopFeedback)
        }
        if (!selectedOutputReady) return if (stage == 1 || stage == 2) feedbackFailed(actionId, now) else emptyList()
        // These start and end timeouts run here unless an external watchdog covers voice;
        // vibration is always checked here.
        if (!externalVoiceWatchdog || settings.alertMode == AlertMode.VIBRATION) {
            if (stage == 1 && now - requestedAt >= OUTPUT_START_TIMEOUT_MS) return feedbackFailed(actionId, now)
            if (stage == 2 && startedAt?.let { now - it >= OUTPUT_END_TIMEOUT_MS } == true) return feedbackFailed(actionId, now)
        }
        if (settings.alertMode == AlertMode.VOICE && !settings.voiceEnabled) return emptyList()
        // A block lifts only after the retry time, within the retry limit, and with a fresh near
        // sample.
        if (feedbackBlocked) {
            if (outputFailures > MAX_OUTPUT_RETRIES || now < retryFeedbackAt || !hasActionableSample(now)) return emptyList()
            feedbackBlocked = false
            stage = if (episodeActive) 4 else 0
        }
        // While output is pending or playing, voice gain may only rise as the object comes closer.
        if ((stage == 1 || stage == 2)) {
            val gain = proximityGain()
            return if (settings.alertMode == AlertMode.VOICE && gain > outputGain) {
                outputGain = gain
                listOf(GuideAction.RaiseGain(actionId, gain))
            } else emptyList()
        }
        if (stage != 5 && hasActionableSample(now) && now >= nextPlaybackAt) {
            // After five completed warnings the next output is the cover notice; without cover,
            // warnings continue because the count is capped at five.
            val kind = if (completedCount == NORMAL_COMPLETIONS && settings.coverEnabled && !coverLimited) {
                GuidanceOutputKind.COVER_NOTICE
            } else GuidanceOutputKind.DISTANCE_WARNING
            return requestFeedback(now, kind)
        }
        return emptyList()
    }

    private fun requestFeedback(now: Long, kind: GuidanceOutputKind): List<GuideAction> {
        // The first request of an episode opens it and advances episodeId.
        if (!episodeActive) {
            episodeActive = true
            episodeId++
        }
        actionId = ++serial
        requestedAt = now
        startedAt = null
        acceptedCompletionRequest = null
        stage = 1
        // Warnings are numbered completedCount+1; the cover notice is always 6.
        val ordinal = if (kind == GuidanceOutputKind.COVER_NOTICE) 6 else completedCount + 1
        currentRequest = GuidanceRequest(
            actionId, episodeId, ordinal, now, lastSample!!,
            settings.alertMode, kind,
        )
        // Level 2 marks the cover notice and also chooses its haptic pattern in
        // vibrationWindowElapsed.
        val level = if (kind == GuidanceOutputKind.COVER_NOTICE) 2 else 1
        outputGain = proximityGain()
        return if (settings.alertMode == AlertMode.VIBRATION) {
            listOf(GuideAction.Vibrate(actionId, level, kind))
        } else {
            listOf(GuideAction.Speak(actionId, level, outputGain, kind))
        }
    }

    /**
     * E.g. with maxGain 1.0, a distance of 22 cm gives 0.85, and a missing distance gives 0.6.
     */
    private fun proximityGain(): Float {
        val multiplier = when {
            (distance ?: Double.POSITIVE_INFINITY) < 20 -> 1f
            (distance ?: Double.POSITIVE_INFINITY) < 25 -> .85f
            else -> .6f
        }
        return settings.maxGain * multiplier
    }

    fun speechStarted(id: Long, now: Long) =
        settings.alertMode == AlertMode.VOICE && feedbackStarted(id, now)

    fun vibrationIssued(id: Long, now: Long) =
        settings.alertMode == AlertMode.VIBRATION && feedbackStarted(id, now)

    /**
     * Accepts only the pending request, not before its request time, with output ready and a fresh
     * sample; moves stage 1 to 2.
     */
    private fun feedbackStarted(id: Long, now: Long): Boolean {
        if (id != actionId || stage != 1 || now < requestedAt ||
            !selectedOutputReady || !hasActionableSample(now)) {
            return false
        }
        if (currentRequest?.kind == GuidanceOutputKind.COVER_NOTICE && coverLimited) return false
        startedAt = now
        stage = 2
        return true
    }

    fun speechDone(id: Long, now: Long): List<GuideAction> {
        acceptedCompletionRequest = null
        return if (settings.alertMode == AlertMode.VOICE) feedbackDone(id, now) else emptyList()
    }

    fun vibrationWindowElapsed(id: Long, now: Long): List<GuideAction> {
        acceptedCompletionRequest = null
        // A vibration counts as done only after its pattern duration has passed since it started.
        if (settings.alertMode != AlertMode.VIBRATION || id != actionId || stage != 2) return emptyList()
        val start = startedAt ?: return emptyList()
        val level = if (currentRequest?.kind == GuidanceOutputKind.COVER_NOTICE) 2 else 1
        if (now - start < HapticPattern.forLevel(level).durationMs) return emptyList()
        return feedbackDone(id, now)
    }

    private fun feedbackDone(id: Long, now: Long): List<GuideAction> {
        if (id != actionId || stage != 2 || now < (startedAt ?: return emptyList())) return emptyList()
        // If tracking is lost by completion time, the output is not counted.
        if (!hasActionableSample(now)) return enterUnknown(now)
        if (!selectedOutputReady) return feedbackFailed(id, now)
        val finishedKind = currentRequest?.kind ?: return emptyList()
        acceptedCompletionRequest = currentRequest
        currentRequest = null
        startedAt = null
        outputFailures = 0
        feedbackBlocked = false
        stage = 4
        nextPlaybackAt = now + SENTENCE_GAP_MS
        if (finishedKind == GuidanceOutputKind.DISTANCE_WARNING) {
            completedCount = (completedCount + 1).coerceAtMost(NORMAL_COMPLETIONS)
            return emptyList()
        }
        // The cover notice finished but the cover cannot be shown, so feedback stops at stage 4.
        if (coverLimited || !settings.coverEnabled) return listOf(GuideAction.StopFeedback)
        noticeCompleted = true
        // The cover request gets its own id; coverShown must arrive within 1000 ms.
        actionId = ++serial
        requestedAt = now
        stage = 5
        return listOf(GuideAction.Cover(actionId))
    }

    fun speechFailed(id: Long, now: Long) =
        if (settings.alertMode == AlertMode.VOICE) feedbackFailed(id, now) else emptyList()

    fun feedbackFailed(id: Long, now: Long): List<GuideAction> {
        // Only outputs that are requested or playing can fail; failure blocks retries until 1000
        // ms later.
        if (id != actionId || stage !in listOf(1, 2) || now < requestedAt) return emptyList()
        invalidateOutput()
        outputFailures++
        feedbackBlocked = true
        retryFeedbackAt = now + FEEDBACK_RETRY_MS
        nextPlaybackAt = retryFeedbackAt
        stage = 7
        return listOf(GuideAction.StopFeedback)
    }

    fun recoverAudio(now: Long) = recoverFeedback(now)

    /**
     * Abandons in-flight output and clears failures, but not during the cover stages. Raising
     * captureAfter makes feedback wait for a capture newer than now.
     */
    fun recoverFeedback(now: Long): List<GuideAction> {
        if (coverDeadline != null || stage == 5) return emptyList()
        val requests = if (stage == 1 || stage == 2) listOf(GuideAction.StopFeedback) else emptyList()
        invalidateOutput()
        feedbackBlocked = false
        outputFailures = 0
        stage = when {
            unknownSince != null -> 8
            episodeActive -> 4
            else -> 0
        }
        captureAfter = maxOf(captureAfter, now)
        return requests
    }

    /**
     * Starts the 10-second cover window if the cover request is still current and the sample is
     * still fresh.
     */
    fun coverShown(id: Long, now: Long): Boolean {
        if (id != actionId || stage != 5 || !noticeCompleted || coverLimited || !selectedOutputReady ||
            now < requestedAt || now - requestedAt >= COVER_ACK_TIMEOUT_MS || !hasActionableSample(now)) {
            return false
        }
        coverDeadline = now + COVER_DURATION_MS
        stage = 6
        return true
    }

    /**
     * Marks the cover as failed for the rest of the episode, so no further cover notice is chosen
     * until cancelEpisode.
     */
    fun coverFailed(id: Long, now: Long): List<GuideAction> {
        if (id != actionId || stage != 5 || now < requestedAt) return emptyList()
        invalidateOutput()
        noticeCompleted = false
        coverPresentationFailed = true
        stage = 4
        nextPlaybackAt = now + SENTENCE_GAP_MS
        return listOf(GuideAction.HideCover)
    }

    /**
     * New settings clear failure state before restarting.
     */
    fun configure(settings: GuideSettings, now: Long): List<GuideAction> {
        this.settings = settings
        feedbackBlocked = false
        outputFailures = 0
        retryFeedbackAt = Long.MIN_VALUE
        return restartEpisode(now)
    }

    fun restartEpisode(now: Long, @Suppress("UNUSED_PARAMETER") cooldown: Long = 0L): List<GuideAction> {
        // While the cover shows, only samples are dropped; the cover stays until its deadline.
        if (coverDeadline != null) {
            clearSamples(now)
            return emptyList()
        }
        return reset(now)
    }

    fun reset(now: Long, @Suppress("UNUSED_PARAMETER") cooldown: Long = 0L): List<GuideAction> {
        val shouldHideCover = coverDeadline != null
        // The deadline must be cleared first, because cancelEpisode does nothing while it is set.
        coverDeadline = null
        val actions = cancelEpisode().toMutableList()
        if (shouldHideCover) actions += GuideAction.HideCover
        feedbackBlocked = false
        outputFailures = 0
        retryFeedbackAt = Long.MIN_VALUE
        clearSamples(now)
        return actions
    }

    private fun clearSamples(now: Long) {
        lastSample = null
        distance = null
        continuity = null
        captureAfter = maxOf(captureAfter, now)
    }

    /**
     * Near means captured within the last 500 ms and closer than the threshold.
     */
    private fun hasValidNearSample(now: Long): Boolean =
        lastSample?.let {
            distance ?: return false
            it <= now && now - it <= SAMPLE_MAX_AGE_MS && distance!! < settings.thresholdCm
        } ?: false

    private fun hasActionableSample(now: Long) = hasValidNearSample(now) && lastSample!! > captureAfter

    /**
     * Starts a hold of up to 1000 ms during which the same continuity token can resume the
     * episode; without an active episode it just cancels.
     */
    private fun enterUnknown(since: Long, now: Long = since): List<GuideAction> {
        if (coverDeadline != null) return emptyList()
        unknownSince?.let {
            return if (now - it > UNKNOWN_HOLD_MS) cancelEpisode() else emptyList()
        }
        if (!episodeActive || continuity == null) {
            lastSample = null
            distance = null
            return cancelEpisode()
        }
        // Backdates the start to the sample's expiry when that came before since.
        val effectiveSince = lastSample?.takeIf { it <= now && now - it > SAMPLE_MAX_AGE_MS }
            ?.let { minOf(since, it + SAMPLE_MAX_AGE_MS + 1) } ?: since
        val actions = mutableListOf<GuideAction>()
        if (stage != 0) actions += GuideAction.StopFeedback
        if (stage == 5) actions += GuideAction.HideCover
        heldContinuity = continuity
        unknownSince = effectiveSince
        invalidateOutput()
        noticeCompleted = false
        stage = 8
        lastSample = null
        distance = null
        // A start already older than the hold cancels at once.
        if (now - effectiveSince > UNKNOWN_HOLD_MS) actions += cancelEpisode()
        return actions
    }

    private fun invalidateOutput() {
        // A fresh id makes callbacks for the abandoned output fail their id check.
        actionId = ++serial
        currentRequest = null
        startedAt = null
    }

    /**
     * Returns to idle and clears counters and cover failure; it does nothing while the cover
     * shows.
     */
    private fun cancelEpisode(): List<GuideAction> {
        if (coverDeadline != null) return emptyList()
        val actions = mutableListOf<GuideAction>()
        if (stage != 0) actions += GuideAction.StopFeedback
        if (stage == 5) actions += GuideAction.HideCover
        invalidateOutput()
        stage = 0
        completedCount = 0
        acceptedCompletionRequest = null
        noticeCompleted = false
        episodeActive = false
        unknownSince = null
        heldContinuity = null
        continuity = null
        nextPlaybackAt = Long.MIN_VALUE
        coverPresentationFailed = false
        return actions
    }

    /**
     * All durations are milliseconds on the clock the caller passes as now.
     */
    companion object {
        private const val NORMAL_COMPLETIONS = 5
        private const val COVER_DURATION_MS = 10_000L
        private const val UNKNOWN_HOLD_MS = 1_000L
        private const val MAX_OUTPUT_RETRIES = 3
        private const val SAMPLE_MAX_AGE_MS = 500L
        private const val SENTENCE_GAP_MS = 250L
        private const val OUTPUT_START_TIMEOUT_MS = 3_000L
        private const val OUTPUT_END_TIMEOUT_MS = 6_000L
        private const val FEEDBACK_RETRY_MS = 1_000L
        private const val COVER_ACK_TIMEOUT_MS = 1_000L
    }
}
