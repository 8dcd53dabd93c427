/*
 * Runs the application's voice controller under Robolectric. The media volume is set to a usable
 * level, and the shadow media player serves 300 ms clips that prepare at once. Each test sends
 * requests through VoiceGuide or straight through request, then moves the main looper clock
 * forward with idle. It checks the VoiceEvent list gathered in init and the controller's state. A
 * new instance per test gives each test its own event list, while voices is the application's
 * controller.
 */
package com.ellemex.noonsai.audio

import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.ellemex.noonsai.NoonsaiApplication
import com.ellemex.noonsai.core.GuidanceOutputKind
import com.ellemex.noonsai.core.VoiceBackend
import com.ellemex.noonsai.core.VoiceError
import com.ellemex.noonsai.core.VoiceEvent
import com.ellemex.noonsai.core.VoiceEventType
import com.ellemex.noonsai.core.VoiceOwner
import com.ellemex.noonsai.core.VoiceProfile
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceControllerTest {
    private val app = ApplicationProvider.getApplicationContext<NoonsaiApplication>()
    private val voices = app.voices
    private val events = mutableListOf<VoiceEvent>()

    init {
        // A non-zero music volume keeps the controller from blocking playback as muted;
        // mutedMediaBlocksPlayback lowers it to 0 to get that block.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        // Every clip lasts 300 ms with no preparation delay, so idle(400) covers a whole playback
        // from request to completion.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        // The collector runs on Main.immediate, so events are appended as soon as they are emitted
        // while the main looper runs.
        CoroutineScope(Dispatchers.Main.immediate).launch { voices.events.collect { events += it } }
    }

    /**
     * Advances the Robolectric main looper by ms and runs the tasks due in that span; with 0 it
     * runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Sends a PREVIEW-owned request with the fixed arguments 1 and 0.6f and a null last argument;
     * the session can be changed so stop can be matched against it.
     */
    private fun preview(profile: VoiceProfile, session: String = "s", kind: GuidanceOutputKind = GuidanceOutputKind.DISTANCE_WARNING) =
        voices.request(VoiceOwner.PREVIEW, session, 1, profile, 0.6f, kind, null)

    @Test
    fun guideRequestPlaysTheProfileClipAndReportsEachStep() {
        val calls = mutableListOf<String>()
        // The first three callbacks write strings to calls so their order can be checked; the
        // fourth callback is ignored.
        val guide = VoiceGuide(app, { calls += "started $it" }, { calls += "done $it" }, { id, m -> calls += "failed $id $m" }, {})
        idle()
        guide.speak(7, 0.8f, GuidanceOutputKind.COVER_NOTICE)
        idle(400)
        assertEquals(listOf("started 7", "done 7"), calls)
        assertEquals(
            listOf(VoiceEventType.VOICE_REQUESTED, VoiceEventType.VOICE_PREPARING, VoiceEventType.PLAYBACK_STARTED, VoiceEventType.PLAYBACK_COMPLETED),
            events.map { it.type },
        )
        // speak is given no profile, yet the completed attempt reports CHILD_BOY as the clip it
        // played.
        assertEquals(VoiceProfile.CHILD_BOY, events.last().attempt.actualProfile)
        assertEquals("PLAYBACK_COMPLETED", voices.state.value.phase)
    }

    @Test
    fun clipThatDoesNotStartFallsBackToTheAdultFemaleClip() {
        var calls = 0
        // The first clip lookup gets preparation delay -1, so that clip never becomes ready; later
        // lookups prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, if (calls++ == 0) -1 else 0) }
        preview(VoiceProfile.CHILD_GIRL)
        // The start timeout fires at 1,200 ms, and the fallback clip then runs 300 ms to about
        // 1,500 ms, so 1,600 ms reaches its completion.
        idle(1_600)
        val fallback = events.single { it.type == VoiceEventType.VOICE_FALLBACK }
        assertEquals(VoiceError.START_TIMEOUT to VoiceProfile.ADULT_FEMALE, fallback.error to fallback.attempt.actualProfile)
        assertEquals(VoiceEventType.PLAYBACK_COMPLETED, events.last().type)
    }

    @Test
    fun mutedMediaBlocksPlayback() {
        // Volume is dropped to 0 before the request, so the controller sees a muted stream when it
        // checks.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        preview(VoiceProfile.CHILD_BOY)
        idle(400)
        assertEquals(VoiceError.AUDIO_MUTED, events.last().error)
        // The block stays in state after the failure and marks the controller unusable, so this is
        // more than one failed event.
        assertEquals(VoiceError.AUDIO_MUTED, voices.state.value.block)
        assertFalse(voices.usable)
    }

    @Test
    fun callbacksOfAReplacedTtsEngineAreIgnored() {
        // Makes the shadow engine report Korean as available, so an engine's language setup can
        // succeed.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        // Takes the most recently created shadow engine, completes its initialisation with
        // SUCCESS, and drains the looper so the controller handles it.
        fun engine(): TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance().also {
            shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
            idle()
        }
        voices.resume()
        // Keeps the first engine's progress listener so it can be fired after that engine has been
        // replaced.
        val stale = shadowOf(engine()).utteranceProgressListener
        // reprepare creates a replacement engine, which engine() then initialises.
        voices.reprepare()
        engine()
        assertEquals(true, voices.state.value.ttsReady)
        // From here on no clip ever prepares, so the attempt has to end on the TTS backend.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, -1) }
        preview(VoiceProfile.ADULT_FEMALE)
        idle(1_200)
        // The tick that falls back to TTS speaks; the old engine's error arrives before the new one starts.
        shadowOf(Looper.getMainLooper()).runOneTask()
        val attempt = voices.policy.current!!
        assertEquals(VoiceBackend.TTS, attempt.backend)
        // The stale listener reports an error using the live attempt's id, so only the engine it
        // came from differs from a real failure.
        stale.onError(attempt.key.attemptId.toString(), TextToSpeech.ERROR)
        idle()
        // The stale error adds no failure event: the attempt still goes from started to completed.
        assertEquals(VoiceEventType.PLAYBACK_STARTED, events[events.size - 2].type)
        assertEquals(VoiceEventType.PLAYBACK_COMPLETED, events.last().type)
    }

    @Test
    fun stopOfAnotherSessionLeavesTheAttempt() {
        // A 5 s clip is still playing when the stops below arrive at 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        preview(VoiceProfile.CHILD_BOY, session = "a")
        idle(100)
        // Neither a different session of the same owner nor another owner cancels the running
        // attempt.
        voices.stop(VoiceOwner.PREVIEW, "b")
        voices.stop(VoiceOwner.MONITOR)
        assertEquals(VoiceEventType.PLAYBACK_STARTED, events.last().type)
        // Only the matching owner and session cancels it.
        voices.stop(VoiceOwner.PREVIEW, "a")
        assertEquals(VoiceEventType.PLAYBACK_CANCELLED, events.last().type)
    }
}
