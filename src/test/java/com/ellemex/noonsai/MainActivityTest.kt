/*
 * Drives MainActivity through the Compose test rule under Robolectric, with settings written to
 * and read from SettingsRepository by blocking calls. The helpers find text by substring, scroll
 * before clicking and replace field text by label. waitFor also idles the main looper so that work
 * posted from other threads, such as the service's settings collection, can land. Tests that touch
 * MonitorRuntime, which is shared by the whole process, reset what they changed.
 */
package com.ellemex.noonsai

import android.Manifest
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ellemex.noonsai.core.AlertMode
import com.ellemex.noonsai.core.AppSettings
import com.ellemex.noonsai.core.Calibration
import com.ellemex.noonsai.core.FaceSample
import com.ellemex.noonsai.core.VoiceOwner
import com.ellemex.noonsai.core.VoiceProfile
import com.ellemex.noonsai.data.SessionRecord
import com.ellemex.noonsai.data.SettingsRepository
import com.ellemex.noonsai.service.MonitorRuntime
import com.ellemex.noonsai.service.MonitorState
import com.ellemex.noonsai.service.MonitoringService
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application as NoonsaiApplication
    private val repository get() = SettingsRepository(compose.activity)
    /**
     * Onboarded with a calibration and a nickname, so the app opens straight on the home screen.
     */
    private val home = AppSettings(nickname = "하늘", onboarded = true, calibration = Calibration(0.2, "sig"))

    /**
     * Blocks for the repository flow's current first value.
     */
    private fun settings() = runBlocking { repository.flow.first() }

    private fun save(settings: AppSettings) = runBlocking { repository.update(settings) }

    /**
     * Waits up to 5 s for any node containing the text.
     */
    private fun show(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 5_000)

    /**
     * Scrolls first so that controls below the fold in scrolling screens can be clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun type(field: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(field)).performScrollTo().performTextReplacement(text)

    /** Polls [condition], letting the main looper deliver what other threads post (the service's settings). */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun launchShowsHomeAndStartsProtection() {
        save(home)
        show("하늘의 눈 거리 보호")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        click("보호 시작")
        // Robolectric records the started service instead of running it, so the test checks the
        // START action.
        assertEquals(MonitoringService.START, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun onboardingCalibratesFromSteadySamplesAndSavesItOnceTheNameIsValid() {
        save(AppSettings())
        show("처음 설정")
        // A blank name is entered first, so the first save must be refused while the calibration
        // is kept for the retry.
        type("아이 이름", "   ")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click("다음 · 거리 보정")
        show("35cm")
        val start = SystemClock.elapsedRealtime()
        compose.runOnUiThread {
            // 16 identical samples 200 ms apart, covering 3 s, give the calibration a steady
            // reading.
            repeat(16) { compose.activity.calibrationSample(FaceSample(start + it * 200L, 0.2, 1, 0.0, 0.0, 0.0, true, "sig"), "ok") }
        }
        click("보정 저장하고 시작")
        show("이름은 1~20자")
        type("아이 이름", "별")
        click("보정 저장하고 시작")
        waitFor { settings().onboarded }
        assertEquals(Calibration(0.2, "sig") to "별", settings().calibration to settings().nickname)
    }

    @Test
    fun savedSettingsReachTheRunningServiceAndAnInvalidThresholdIsRefused() {
        save(home)
        // Builds and starts a real service, so a saved threshold must travel through the settings
        // flow to applyConfiguration.
        val service = Robolectric.buildService(MonitoringService::class.java, Intent(MonitoringService.START)).create().startCommand(0, 1).get()
        click("보호자 설정")
        // 70 is outside 20~60, so saving is refused and the stored threshold stays at its default
        // of 30.
        type("가까움 기준 (20~60cm)", "70")
        click("설정 저장")
        show("20~60 사이 숫자")
        assertEquals(30, settings().guidance.thresholdCm)
        type("가까움 기준 (20~60cm)", "40")
        click("설정 저장")
        waitFor { settings().guidance.thresholdCm == 40 }
        waitFor {
            // Samples are fed on each poll until the new threshold of 40 has reached the service
            // and the same reading is reported as near.
            service.onSample(FaceSample(SystemClock.elapsedRealtime(), 0.2, 1, 0.0, 0.0, 0.0, true, "sig"), "ok")
            MonitorRuntime.state.value.message.startsWith("화면과 너무 가까워요")
        }
        // STOP ends the session so its token and state do not remain in MonitorRuntime.
        service.onStartCommand(Intent(MonitoringService.STOP), 0, 2)
    }

    @Test
    fun voiceRecheckReplaysTheDraftVoice() {
        // A non-zero volume and a 300 ms media duration let the preview play through to
        // completion.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        save(home)
        click("보호자 설정")
        click("준비 다시 확인")
        // Advances the looper in 100 ms steps until the voice state reports playback completed.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); app.voices.state.value.phase == "PLAYBACK_COMPLETED" }
        assertEquals(VoiceOwner.PREVIEW to VoiceProfile.CHILD_BOY, app.voices.state.value.attempt!!.let { it.key.owner to it.actualProfile })
        compose.onAllNodesWithText("재생 준비 중").assertCountEquals(0)
    }

    @Test
    fun vibrationCanBePausedAndPreviewedFromParentSettings() {
        save(home.copy(guidance = home.guidance.copy(alertMode = AlertMode.VIBRATION)))
        click("보호자 설정")
        click("이번 실행 동안 일시 중지")
        // Pausing sets the process-wide block and sends RETRY to the service.
        assertTrue(MonitorRuntime.vibrationBlocked)
        assertEquals(MonitoringService.RETRY, shadowOf(app).nextStartedService.action)
        click("일반 진동 미리보기")
        // Each preview lifts the pause.
        assertFalse(MonitorRuntime.vibrationBlocked)
        show("진동 요청 실행")
        click("이번 실행 동안 일시 중지")
        click("전환 진동 미리보기")
        assertFalse(MonitorRuntime.vibrationBlocked)
    }

    @Test
    fun visibleActivityShowsThePendingCoverAndAcknowledgesIt() {
        save(home)
        show("하늘의 눈 거리 보호")
        var presented: Long? = null
        // Records the id the activity reports back when it shows the cover.
        MonitorRuntime.coverPresented = { presented = it }
        // Sets a pending cover in the shared state, as showCover does when the activity is
        // visible.
        MonitorRuntime.mutable.update { it.copy(pendingCoverId = 9) }
        show("잠깐 쉬어요")
        assertEquals(9L, presented)
        // Resets the process-wide state and callback so they do not leak into other tests.
        MonitorRuntime.mutable.value = MonitorState()
        MonitorRuntime.coverPresented = null
    }

    @Test
    fun historyListsSavedSessionsUntilCleared() {
        save(home)
        // secondWarnings is not set here, so the summary line shows 0 for it.
        runBlocking { app.history.save(SessionRecord("a", 1L, 2L, "2026-12-01", totalMs = 600_000, firstWarnings = 3, covers = 1, closed = true)) }
        click("사용 기록")
        show("2026-12-01")
        show("안내 3회 · 전환 안내 0회 · 화면 가림 1회")
        click("기록 모두 지우기")
        show("아직 기록이 없어요.")
    }

    @Test
    fun exportedPayloadImportsOnAFreshInstallAndARejectedOneChangesNothing() {
        // A non-default break length and light setting make the export distinguishable from
        // defaults.
        save(home.copy(breakMinutes = 15, lightEnabled = false))
        click("QR로 설정 공유")
        show("\"app\":\"noonsai\"")
        // Reads the shared JSON text out of the node's semantics so it can be pasted back later.
        val payload = compose.onNode(hasText("\"app\":\"noonsai\"", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString("")
        // Resets to a fresh, nameless install before importing.
        save(AppSettings(onboarded = true))
        show("우리 아이")
        // A bare {} is rejected and leaves the settings exactly as they were.
        type("스캔한 설정 붙여넣기", "{}")
        click("설정 가져오기")
        show("올바른 설정 QR이 아니에요")
        assertEquals(AppSettings(onboarded = true), settings())
        type("스캔한 설정 붙여넣기", payload)
        click("설정 가져오기")
        waitFor { settings().nickname == "하늘" }
        assertEquals(15 to false, settings().breakMinutes to settings().lightEnabled)
    }
}
