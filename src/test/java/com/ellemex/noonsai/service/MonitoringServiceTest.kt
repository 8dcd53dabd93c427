/*
 * Runs MonitoringService under Robolectric with the real settings repository and the application's
 * history and voice controller. Each test saves settings, starts the service with a START intent,
 * and feeds synthetic face samples every 100 ms of main-looper time. It reads the shared
 * MonitorRuntime.state and sends further commands through onStartCommand. Because MonitorRuntime
 * is shared, init resets its flags and sets the audio and overlay conditions each test expects.
 * settle is needed after writes because the settings store and the history writer finish on other
 * threads.
 */
package com.ellemex.noonsai.service

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.ellemex.noonsai.NoonsaiApplication
import com.ellemex.noonsai.core.AlertMode
import com.ellemex.noonsai.core.AppSettings
import com.ellemex.noonsai.core.Calibration
import com.ellemex.noonsai.core.FaceSample
import com.ellemex.noonsai.core.GuideSettings
import com.ellemex.noonsai.core.VoiceEventType
import com.ellemex.noonsai.data.SessionRecord
import com.ellemex.noonsai.data.SettingsRepository
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MonitoringServiceTest {
    private val app = ApplicationProvider.getApplicationContext<NoonsaiApplication>()
    private val repository = SettingsRepository(app)
    /**
     * Span 0.2 under "sig" matches the signature and span scale that feed uses, so readings
     * convert directly to the fed distance.
     */
    private val calibrated = AppSettings(onboarded = true, calibration = Calibration(0.2, "sig"))
    private lateinit var service: MonitoringService
    /**
     * A getter, so each use reads the current state rather than a copy taken at construction.
     */
    private val state get() = MonitorRuntime.state.value

    init {
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowSettings.setCanDrawOverlays(true)
        MonitorRuntime.activityVisible = false
        MonitorRuntime.vibrationBlocked = false
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the settings store and the history writer, which run on other threads, reach the main thread. */
    private fun settle() = repeat(50) { Thread.sleep(10); idle() }

    /**
     * Saves settings while a session is running and waits for the service to see them.
     */
    private fun save(settings: AppSettings) {
        runBlocking { repository.update(settings) }
        settle()
    }

    private fun start(settings: AppSettings = calibrated) {
        runBlocking { repository.update(settings) }
        // Builds the service, runs onCreate, then onStartCommand with startId 1, and waits for
        // settings to reach it.
        service = Robolectric.buildService(MonitoringService::class.java, Intent(MonitoringService.START)).create().startCommand(0, 1).get()
        settle()
        assertTrue(state.running)
    }

    /**
     * Sends a later command to the running service with startId 2.
     */
    private fun command(action: String) = service.onStartCommand(Intent(action), 0, 2)

    private fun feed(cm: Double, ms: Long) {
        repeat((ms / 100).toInt()) {
            // Span = 0.2 × 35 / cm, so with the 0.2 calibration the model returns cm; for example,
            // 25 cm gives a span of 0.28.
            service.onSample(FaceSample(SystemClock.elapsedRealtime(), 0.2 * 35 / cm, 1, 0.0, 0.0, 0.0, true, "sig", trackingToken = "t"), "ok")
            // Ten samples per second; elapsedRealtime moves forward with each idle.
            idle(100)
        }
    }

    private fun record(): SessionRecord {
        // Waits for the history writer before reading, and single() expects exactly one session
        // row.
        settle()
        return runBlocking { app.history.observe().first().single() }
    }

    @Test
    fun closeFaceIsWarnedByVoiceThenCoveredAndFartherAwayGuidanceStops() {
        val events = mutableListOf<VoiceEventType>()
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main.immediate).launch { app.voices.events.collect { events += it.type } }
        start()
        feed(25.0, 6_000)
        assertTrue(state.message.startsWith("화면과 너무 가까워요"))
        // Six completed playbacks: five warnings plus the cover notice.
        assertEquals(6, events.count { it == VoiceEventType.PLAYBACK_COMPLETED })
        assertNotNull(state.coverDeadline)
        // Eleven seconds at 50 cm goes past the 10 s cover limit and leaves the normal range, so
        // the cover is gone and no further speech plays.
        feed(50.0, 11_000)
        assertNull(state.coverDeadline)
        assertEquals(6, events.count { it == VoiceEventType.PLAYBACK_COMPLETED })
        assertTrue(state.message.startsWith("알맞은 거리예요"))
        command(MonitoringService.STOP)
        assertFalse(state.running)
        val saved = record()
        // Five first warnings, one second warning, one cover, and the session closed.
        assertEquals(listOf(5, 1, 1, 1), listOf(saved.firstWarnings, saved.secondWarnings, saved.covers, if (saved.closed) 1 else 0))
        assertFalse(saved.interrupted)
        // About 6 s of close samples are counted as near time.
        assertTrue(saved.toString(), saved.nearMs in 5_500..6_500)
    }

    @Test
    fun withoutCalibrationNothingIsMeasured() {
        // Settings with no calibration, so samples yield no distance.
        start(AppSettings(onboarded = true))
        feed(25.0, 1_000)
        assertNull(state.distance)
        assertTrue(state.message.startsWith("거리 보정이 없어"))
        command(MonitoringService.STOP)
    }

    @Test
    fun settingsSavedMidSessionSwitchToVibrationWhichTheParentCanBlock() {
        start()
        // A 40 cm threshold makes the 35 cm samples below count as close, with vibration as the
        // alert mode.
        save(calibrated.copy(guidance = GuideSettings(thresholdCm = 40, alertMode = AlertMode.VIBRATION)))
        MonitorRuntime.vibrationBlocked = true
        feed(35.0, 1_000)
        assertFalse(state.feedbackAvailable)
        assertFalse(state.feedbackStatus.startsWith("진동 요청"))
        MonitorRuntime.vibrationBlocked = false
        // RETRY lets feedback be tried again after the block is lifted.
        command(MonitoringService.RETRY)
        feed(35.0, 500)
        assertTrue(state.feedbackStatus, state.feedbackStatus.startsWith("진동"))
        command(MonitoringService.STOP)
    }

    @Test
    fun breakIsDueAfterTheIntervalAndTheRestIsCounted() {
        start(calibrated.copy(breakMinutes = 15))
        // Fourteen minutes into a 15-minute interval no break is due; one more minute makes it
        // due.
        idle(14 * 60_000L)
        assertFalse(state.breakDue)
        idle(60_000)
        assertTrue(state.breakDue)
        command(MonitoringService.REST)
        assertFalse(state.breakDue)
        // REST clears the due break and starts a rest deadline, which is gone after 20.5 s.
        assertNotNull(state.regularRestDeadline)
        idle(20_500)
        assertNull(state.regularRestDeadline)
        // The rest counts at least 20 s, and the next break restarts at more than 14 minutes.
        assertTrue(state.totals.restMs >= 20_000)
        assertTrue(state.nextBreakMs > 14 * 60_000L)
        command(MonitoringService.STOP)
    }

    @Test
    fun dimLightIsReportedAfterFiveSeconds() {
        val sensors = app.getSystemService(SensorManager::class.java)
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        shadowOf(sensors).addSensor(light)
        start()
        // A 10 lux reading is delivered once after the service has registered for the light
        // sensor.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(10f)).build())
        idle(4_000)
        assertFalse(state.dark)
        idle(1_500)
        // Dimness is reported only after the light stays low for about 5 s: not at 4 s, but by 5.5
        // s.
        assertTrue(state.dark)
        assertEquals(10f, state.lux)
        command(MonitoringService.STOP)
    }
}
