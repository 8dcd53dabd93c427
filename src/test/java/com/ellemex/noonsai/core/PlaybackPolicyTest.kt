/*
 * Checks PlaybackPolicy as a state machine with no I/O. request, tick, playbackStarted, failed and
 * playbackCompleted each return PlaybackEffect values: Event, Play or Stop. The helpers read the
 * events and the single Play attempt. Each request is a MONITOR request for session "s" made at
 * time 0, with the given set of local clips, TTS availability and optional blocking error.
 * Fallback goes from the requested clip to the ADULT_FEMALE clip, then to TTS, and then to
 * failure.
 */
package com.ellemex.noonsai.core

import com.ellemex.noonsai.core.VoiceEventType.PLAYBACK_FAILED
import com.ellemex.noonsai.core.VoiceEventType.PLAYBACK_STARTED
import com.ellemex.noonsai.core.VoiceEventType.VOICE_FALLBACK
import com.ellemex.noonsai.core.VoiceEventType.VOICE_PREPARING
import com.ellemex.noonsai.core.VoiceEventType.VOICE_REQUESTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackPolicyTest {
    private val policy = PlaybackPolicy()
    private val all = VoiceProfile.entries.toSet()

    private fun request(profile: VoiceProfile, local: Set<VoiceProfile>, tts: Boolean, block: VoiceError? = null) =
        policy.request(VoiceRequest(VoiceOwner.MONITOR, "s", 1, profile, 0.6f), 0, local, tts, block)

    private fun List<PlaybackEffect>.events() = filterIsInstance<PlaybackEffect.Event>().map { it.event }
    private fun List<PlaybackEffect>.play() = filterIsInstance<PlaybackEffect.Play>().single().attempt

    @Test
    fun missingClipFallsBackToTheAdultFemaleClipElseToTtsElseFails() {
        val female = request(VoiceProfile.CHILD_GIRL, setOf(VoiceProfile.ADULT_FEMALE), tts = true)
        // Missing the CHILD_GIRL clip: requested, preparing, fallback with ASSET_MISSING, then
        // preparing again on the female clip.
        assertEquals(listOf(VOICE_REQUESTED, VOICE_PREPARING, VOICE_FALLBACK, VOICE_PREPARING), female.events().map { it.type })
        assertEquals(VoiceError.ASSET_MISSING, female.events()[2].error)
        assertEquals(VoiceProfile.ADULT_FEMALE, female.play().actualProfile)
        // The attempt keeps the requested profile apart from the one actually played.
        assertEquals(VoiceProfile.CHILD_GIRL, female.play().requestedProfile)

        // With no clips at all but TTS available, the attempt uses TTS and has no actual profile.
        val tts = request(VoiceProfile.ADULT_FEMALE, emptySet(), tts = true).play()
        assertEquals(VoiceBackend.TTS, tts.backend)
        assertNull(tts.actualProfile)

        val none = request(VoiceProfile.CHILD_BOY, emptySet(), tts = false).events().last()
        assertEquals(PLAYBACK_FAILED to VoiceError.ASSET_MISSING, none.type to none.error)
        // With neither a clip nor TTS, the request fails with ASSET_MISSING and leaves no current
        // attempt.
        assertNull(policy.current)
    }

    @Test
    fun blockedEnvironmentFailsWithoutPlayingOrRetrying() {
        // Every clip and TTS are available, yet the block alone fails the request.
        val effects = request(VoiceProfile.CHILD_BOY, all, tts = true, block = VoiceError.AUDIO_MUTED)
        assertTrue(effects.none { it is PlaybackEffect.Play })
        assertEquals(PLAYBACK_FAILED to VoiceError.AUDIO_MUTED, effects.events().last().let { it.type to it.error })
    }

    @Test
    fun startTimeoutRetriesOnceOnTheFallbackInsideTheTotalWindow() {
        val first = request(VoiceProfile.CHILD_BOY, all, tts = false).play()
        assertTrue(policy.tick(1_199).isEmpty())
        // No start by 1,200 ms: the old attempt is stopped first, then the fallback is played with
        // START_TIMEOUT.
        val retry = policy.tick(1_200)
        assertEquals(PlaybackEffect.Stop(first.key), retry.first())
        assertEquals(VoiceError.START_TIMEOUT, retry.events().first { it.type == VOICE_FALLBACK }.error)
        val second = retry.play()
        assertEquals(VoiceProfile.ADULT_FEMALE, second.actualProfile)
        // A start reported late for the replaced attempt is ignored.
        assertTrue(policy.playbackStarted(first.key, 1_300).isEmpty())
        assertTrue(policy.tick(2_999).isEmpty())
        // Only one retry is made; if nothing starts by 3,000 ms in total, the request fails with
        // START_TIMEOUT.
        assertEquals(PLAYBACK_FAILED to VoiceError.START_TIMEOUT, policy.tick(3_000).events().single().let { it.type to it.error })
    }

    @Test
    fun startedAttemptEndsOnCompletionOrAtTheCompletionLimit() {
        val attempt = request(VoiceProfile.CHILD_BOY, all, tts = false).play()
        assertEquals(PLAYBACK_STARTED, policy.playbackStarted(attempt.key, 100).events().single().type)
        // A playback error after the start ends the attempt without a retry.
        assertTrue(policy.failed(attempt.key, VoiceError.PLAYBACK_ERROR, 200).none { it is PlaybackEffect.Play })
        val again = request(VoiceProfile.CHILD_BOY, all, tts = false).play()
        policy.playbackStarted(again.key, 100)
        assertTrue(policy.tick(6_099).isEmpty())
        // Started at 100, the attempt times out at 6,100, 6,000 ms after the start.
        assertEquals(VoiceError.COMPLETION_TIMEOUT, policy.tick(6_100).events().single().error)
        val late = request(VoiceProfile.CHILD_BOY, all, tts = false).play()
        // A completion that arrives before any start counts as PLAYBACK_ERROR.
        assertEquals(VoiceError.PLAYBACK_ERROR, policy.playbackCompleted(late.key, 500).events().single().error)
    }
}
