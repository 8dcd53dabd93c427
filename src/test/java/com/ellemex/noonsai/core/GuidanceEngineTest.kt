/*
 * Drives a fresh GuidanceEngine with timestamped samples and with speech and cover callbacks, then
 * checks the actions each call returns. near gives a 25 cm reading from subject "a"; warnOnce runs
 * one warning through speechStarted and speechDone. The engine tracks a count of completed
 * warnings, an episode id, a cover deadline and flags for limited covers and blocked feedback. The
 * tests read these between calls.
 */
package com.ellemex.noonsai.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GuidanceEngineTest {
    private val engine = GuidanceEngine()

    /**
     * Passes t both as the sample time and as the third argument.
     */
    private fun near(t: Long, token: String = "a") = engine.sample(t, 25.0, t, continuityToken = token)

    /**
     * Requires exactly one Speak among the returned actions.
     */
    private fun List<GuideAction>.speak() = filterIsInstance<GuideAction.Speak>().single()

    private fun warnOnce(t: Long) {
        val speak = near(t).speak()
        assertTrue(engine.speechStarted(speak.id, t + 10))
        // Finishing an ordinary warning yields no further action.
        assertTrue(engine.speechDone(speak.id, t + 100).isEmpty())
    }

    @Test
    fun fiveWarningsThenTheNoticeThenTheCoverUntilItsDeadline() {
        var t = 1_000L
        repeat(5) {
            warnOnce(t)
            assertEquals(it + 1, engine.completedCount)
            t += 400
        }
        // The sixth close sample, after five completed warnings, produces the level-2 cover notice
        // instead of another warning.
        val notice = near(t).speak()
        assertEquals(GuidanceOutputKind.COVER_NOTICE, notice.kind)
        assertEquals(2, notice.level)
        engine.speechStarted(notice.id, t + 10)
        // The cover is requested only once the notice has finished speaking.
        val cover = engine.speechDone(notice.id, t + 100).single() as GuideAction.Cover
        // A coverShown with the wrong id is rejected and does not start the deadline.
        assertFalse(engine.coverShown(cover.id + 1, t + 200))
        assertTrue(engine.coverShown(cover.id, t + 200))
        // Deadline = shown time (t + 200) + 10,000 ms.
        assertEquals(t + 10_200, engine.coverDeadline)
        // While the cover is up, close samples produce no actions.
        assertTrue(near(t + 300).isEmpty())
        assertTrue(engine.tick(t + 10_199).isEmpty())
        // At the deadline feedback stops and the cover hides, and the warning count resets to 0.
        assertEquals(listOf(GuideAction.StopFeedback, GuideAction.HideCover), engine.tick(t + 10_200))
        assertEquals(0, engine.completedCount)
    }

    @Test
    fun coverThatIsNeverAcknowledgedFailsAndIsHidden() {
        var t = 1_000L
        repeat(5) { warnOnce(t); t += 400 }
        val notice = near(t).speak()
        engine.speechStarted(notice.id, t + 10)
        engine.speechDone(notice.id, t + 100)
        near(t + 400)
        near(t + 800)
        // The cover was never confirmed with coverShown; about 1 s after the notice finished, at t
        // + 1,100, the engine hides it.
        assertEquals(listOf(GuideAction.HideCover), near(t + 1_100))
        assertTrue(engine.coverLimited)
        // Once covers are limited, close samples fall back to ordinary warnings.
        assertEquals(GuidanceOutputKind.DISTANCE_WARNING, near(t + 1_400).speak().kind)
    }

    @Test
    fun trackingLossHoldsTheEpisodeAndOnlyTheSameSubjectResumesIt() {
        warnOnce(1_000)
        // A null distance for the same subject stops feedback but keeps the episode open.
        assertEquals(listOf(GuideAction.StopFeedback), engine.sample(1_200, null, 1_200, continuityToken = "a"))
        near(1_800).speak()
        // Subject "a" returns 600 ms after being lost and keeps its count of 1.
        assertEquals(1, engine.completedCount)
        assertTrue(GuideAction.StopFeedback in engine.sample(1_900, null, 1_900, continuityToken = "a"))
        val episode = engine.episodeId
        // A different token starts a new episode and resets the count.
        near(2_000, token = "b").speak()
        assertEquals(0, engine.completedCount)
        assertEquals(episode + 1, engine.episodeId)
        engine.sample(2_100, null, 2_100, continuityToken = "b")
        // Subject "b" returns 1,100 ms after being lost, and the engine starts another episode
        // even though the token is the same.
        near(3_200, token = "b").speak()
        assertEquals(episode + 2, engine.episodeId)
    }

    @Test
    fun farSampleEndsTheEpisode() {
        warnOnce(1_000)
        // At 45 cm the episode ends and the count resets.
        assertEquals(listOf(GuideAction.StopFeedback), engine.sample(1_200, 45.0, 1_200, continuityToken = "a"))
        assertEquals(0, engine.completedCount)
    }

    @Test
    fun failedOutputWaitsBeforeRetryingAndStopsAfterThreeRetriesUntilRecovered() {
        var t = 1_000L
        // Each round fails a Speak. Samples 400 ms and 800 ms later stay silent, and the next
        // round at +1,100 ms is allowed to speak again.
        repeat(4) {
            val speak = near(t).speak()
            assertEquals(listOf(GuideAction.StopFeedback), engine.speechFailed(speak.id, t + 100))
            assertTrue(engine.feedbackBlocked)
            assertTrue(near(t + 500).isEmpty())
            assertTrue(near(t + 900).isEmpty())
            t += 1_100
        }
        // After the fourth failure (the first try plus three retries) no further Speak comes until
        // recoverFeedback.
        assertTrue(near(t).isEmpty())
        engine.recoverFeedback(t)
        assertFalse(engine.feedbackBlocked)
        // The sample taken at the moment of recovery still does not speak; one 100 ms later does.
        assertTrue(near(t).none { it is GuideAction.Speak })
        near(t + 100).speak()
    }

    @Test
    fun lostOutputFailsTheWaitingRequest() {
        val speak = near(1_000).speak()
        // A sample reporting outputReady = false fails the Speak that is waiting, so its later
        // start is refused.
        assertEquals(listOf(GuideAction.StopFeedback), engine.sample(1_100, 25.0, 1_100, outputReady = false, continuityToken = "a"))
        assertFalse(engine.speechStarted(speak.id, 1_150))
    }
}
