/*
 * Shows a Compose panel where the user picks a voice profile, previews it, sets the maximum
 * guidance volume and checks why sound may not play. Choices go up to the caller through onSelect
 * and onGain. Each playback goes through listen, which asks the shared voices controller to play
 * under the PREVIEW owner, tagged with this panel's session id and a rising serial. The
 * controller's state flow then decides which status line, feedback buttons and diagnostics appear.
 * The local state (job, retrying, heard, persistentDiagnostics) covers a pending replay and the
 * user's report of whether the sound was heard.
 */
package com.ellemex.noonsai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ellemex.noonsai.MainActivity
import com.ellemex.noonsai.NoonsaiApplication
import com.ellemex.noonsai.audio.VoiceController
import com.ellemex.noonsai.core.AudioPriority
import com.ellemex.noonsai.core.GuidanceOutputKind
import com.ellemex.noonsai.core.VoiceBackend
import com.ellemex.noonsai.core.VoiceOwner
import com.ellemex.noonsai.core.VoiceProfile
import com.ellemex.noonsai.service.MonitoringService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.math.roundToInt

@Composable
fun VoiceSettingsPanel(activity: MainActivity, saved: VoiceProfile, draft: VoiceProfile, onSelect: (VoiceProfile) -> Unit, gain: Float, onGain: (Float) -> Unit, priority: AudioPriority? = AudioPriority.VOICE_PRIORITY) {
    // voices is held by the application object, not by this panel, so its state flow and playback
    // continue after the panel leaves composition.
    val voices = (activity.application as NoonsaiApplication).voices
    val status by voices.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the same session id across configuration changes, such as rotation.
    // It keys the DisposableEffect below and tags every preview request, so playback started by
    // another owner or session never counts as this panel's preview.
    val session = rememberSaveable { UUID.randomUUID().toString() }
    // serial grows by one before every request, so each preview within the session carries a
    // distinct number.
    var serial by remember { mutableLongStateOf(0L) }
    var heard by remember { mutableStateOf("") }
    var persistentDiagnostics by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var job by remember { mutableStateOf<Job?>(null) }
    var retrying by remember { mutableStateOf(false) }
    // The effect is keyed on the stable session, so it runs once per panel lifetime. Entering
    // stops MONITOR playback. Leaving cancels any pending replay and stops only this session's
    // preview.
    DisposableEffect(session) {
        voices.stop(VoiceOwner.MONITOR)
        onDispose {
            job?.cancel()
            voices.stop(VoiceOwner.PREVIEW, session)
        }
    }
    // Keeps volume and output readings current while the panel is shown
    LaunchedEffect(Unit) { while (true) { voices.refreshEnvironment(); delay(500) } }
    // This is true only when the current attempt belongs to PREVIEW with this session id. A null
    // attempt makes the let return null, and null == true is false.
    val preview = status.attempt?.key?.let { it.owner == VoiceOwner.PREVIEW && it.sessionId == session } == true
    // Each call clears any pending replay, the retrying flag and the heard note before asking for
    // playback. Level 2 plays at the full gain and other levels at 60% of it, so a gain of 0.8
    // becomes 0.8 or 0.48.
    fun listen(profile: VoiceProfile, level: Int, kind: GuidanceOutputKind = GuidanceOutputKind.DISTANCE_WARNING) {
        job?.cancel()
        job = null
        retrying = false
        heard = ""
        serial += 1
        voices.request(
            VoiceOwner.PREVIEW,
            session,
            serial,
            profile,
            gain * if (level == 2) 1f else 0.6f,
            kind,
            priority
        )
    }
    Text("안내 목소리", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Text("아이에게 들려줄 목소리를 골라 주세요.")
    Text("저장된 목소리 · ${saved.label}", fontSize = 13.sp)
    Text(
        "선택 중 · ${draft.label}${if (draft != saved) " · 저장 전" else ""}",
        color = Color(0xFF1769E8),
        fontSize = 13.sp
    )
    // Each profile gets one selectable row plus its own preview button. Selecting a row stops this
    // session's preview and clears feedback before reporting upward. The highlight follows draft,
    // so it changes only once the caller passes the new profile back in.
    VoiceProfile.entries.forEach { profile ->
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 56.dp).selectable(
                    selected = draft == profile,
                    role = Role.RadioButton,
                    onClick = {
                        job?.cancel()
                        job = null
                        retrying = false
                        voices.stop(VoiceOwner.PREVIEW, session)
                        heard = ""
                        onSelect(profile)
                    }
                ),
                verticalAlignment = Alignment.Top
            ) {
                // onClick is null, so only the row's selectable handles taps and each tap is
                // processed once.
                RadioButton(selected = draft == profile, onClick = null)
                Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
                    Text("${profile.label}${if (draft == profile) " · 선택됨" else ""}", fontWeight = FontWeight.Bold)
                    Text(profile.description, fontSize = 13.sp)
                    if (profile !in status.available) Text("음성 파일 준비 필요", color = Color(0xFFC93845), fontSize = 13.sp)
                }
            }
            // The preview plays the profile in this row, not the draft, at level 1.
            OutlinedButton(onClick = { listen(profile, 1) }, modifier = Modifier.fillMaxWidth()) { Text("${profile.label} 미리 듣기") }
        }
    }
    Text("거리가 너무 가까워요.", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Text("최대 안내음 크기 · ${(gain * 100).roundToInt()}%", fontWeight = FontWeight.Bold)
    // The range keeps gain between 20% and 100%. The label above rounds it, so 0.555 shows as 56%.
    Slider(value = gain, onValueChange = onGain, valueRange = 0.2f..1f)
    Text("휴대폰 미디어 음량 안에서 일반 안내는 60%, 큰 안내는 100%로 재생해요.", fontSize = 13.sp)
    OutlinedButton(onClick = { listen(draft, 1) }, modifier = Modifier.fillMaxWidth()) { Text("일반 안내 30회 테스트") }
    OutlinedButton(onClick = { listen(draft, 2) }, modifier = Modifier.fillMaxWidth()) { Text("큰 안내 4회 테스트") }
    OutlinedButton(onClick = { listen(draft, 1, GuidanceOutputKind.COVER_NOTICE) }, modifier = Modifier.fillMaxWidth()) { Text("가림 소리 테스트") }
    // The status line chooses in this order: a blocking error, then the retry wait, then this
    // session's preview message, and otherwise the draft's availability.
    val error = status.block
    Text(
        if (error != null) VoiceController.errorMessage(error, draft)
        else if (retrying) "재생 준비 중"
        else if (preview) status.message
        else voices.availabilityMessage(draft),
        fontSize = 14.sp
    )
    Text("출력 · ${status.output}", fontSize = 13.sp)
    // The heard and not-heard buttons appear only after this session's preview reports a completed
    // or failed phase.
    val previewFinished = preview && (status.phase == "PLAYBACK_COMPLETED" || status.phase == "PLAYBACK_FAILED")
    if (previewFinished) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // "Heard" hides the diagnostics the user asked for. "Not heard" keeps them shown even
            // after the phase moves on.
            OutlinedButton(onClick = { heard = "이번 미리 듣기에서 잘 들렸다고 확인했어요"; persistentDiagnostics = false }, modifier = Modifier.weight(1f)) { Text("잘 들려요") }
            OutlinedButton(onClick = { heard = ""; persistentDiagnostics = true }, modifier = Modifier.weight(1f)) { Text("안 들려요") }
        }
    }
    if (heard.isNotEmpty()) Text(heard, fontSize = 13.sp)
    // Diagnostics appear for a block, for a failed preview, or after the user reported not hearing
    // the sound.
    val showDiagnostics = status.block != null || (previewFinished && status.phase == "PLAYBACK_FAILED") || persistentDiagnostics
    if (showDiagnostics) {
        Text("소리 확인", fontWeight = FontWeight.Bold)
        Text("미디어 음량 ${status.mediaVolume}/${status.mediaMaximum} · 앱 최대 ${(gain * 100).roundToInt()}%", fontSize = 14.sp)
        Text("출력 · ${status.output}\n이어폰이나 블루투스에서 들리는지도 확인해 주세요.", fontSize = 13.sp)
        Text(status.block?.let { VoiceController.errorMessage(it, draft) } ?: "현재 확인된 통화·포커스 차단 없음", fontSize = 13.sp)
        Text(if (draft in status.available) "선택한 음성 파일이 앱에 포함되어 있어요. 재생 오류가 있으면 다시 확인해 주세요." else "${draft.label} 목소리 파일을 사용할 수 없어요.", fontSize = 13.sp)
        // The TTS status and settings link in this block show only when the current attempt used
        // the TTS backend.
        if (status.attempt?.backend == VoiceBackend.TTS) {
            Text(status.ttsStatus, fontSize = 13.sp)
            TextButton(onClick = activity::voiceSettings) { Text("휴대폰 TTS 설정 열기") }
        }
    }
    TextButton(onClick = activity::soundSettings) { Text("휴대폰 소리 설정 열기") }
    // The retry captures previewRevision after requesting a recheck and a service RETRY. The
    // launched job then replays the draft at level 1, and listen clears retrying. The job runs in
    // the composition scope, so it ends if the panel leaves.
    OutlinedButton(
        onClick = {
            job?.cancel()
            retrying = true
            voices.recheck()
            MonitoringService.command(activity, MonitoringService.RETRY, true)
            val revision = voices.state.value.previewRevision
            // Replays the draft once the service reports a new preview revision
            job = scope.launch {
                // first suspends until a state arrives whose revision differs from the captured
                // one. Cancelling the job ends this wait without playing.
                voices.state.first { state -> state.previewRevision != revision }
                listen(draft, 1)
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("준비 다시 확인") }
    // Unlike the retry button above, this re-prepares and sends RETRY without scheduling a replay,
    // and it clears any pending one.
    OutlinedButton(onClick = { job?.cancel(); retrying = false; voices.reprepare(); MonitoringService.command(activity, MonitoringService.RETRY, true) }, modifier = Modifier.fillMaxWidth()) { Text("다시 테스트") }
    // This link and the TTS status below always show, whatever backend the last attempt used.
    TextButton(onClick = activity::voiceSettings) { Text("휴대폰 TTS 설정 열기") }
    Text(status.ttsStatus, fontSize = 13.sp)
}
