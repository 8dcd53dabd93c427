/*
 * Draws the parent-facing alert settings as a Compose column: a choice of alert mode, a
 * screen-cover toggle, then either audio-priority and voice controls or vibration preview
 * controls. Every choice is written into MutableState holders that the caller owns. The radio
 * buttons show the `mode` and `audioPriority` values passed in, so the caller must rebuild the
 * panel from the id states for a new choice to appear selected. The vibration actions change the
 * shared `MonitorRuntime.vibrationBlocked` flag and send `RETRY` to `MonitoringService`.
 */
package com.ellemex.noonsai.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellemex.noonsai.MainActivity
import com.ellemex.noonsai.core.AlertMode
import com.ellemex.noonsai.core.AppSettings
import com.ellemex.noonsai.core.AudioPriority
import com.ellemex.noonsai.core.VoiceProfile
import com.ellemex.noonsai.feedback.HapticGuide
import com.ellemex.noonsai.service.MonitorRuntime
import com.ellemex.noonsai.service.MonitoringService

/**
 * Holds no state of its own; each setting is read from or written to a state holder the caller
 * passes in.
 */
class ParentSettingsPanel(
    private val activity: MainActivity,
    private val settings: AppSettings,
    private val coverState: MutableState<Boolean>,
    private val modeIdState: MutableState<String>,
    private val voiceIdState: MutableState<String>,
    private val audioPriorityIdState: MutableState<String>,
    private val draftVoice: VoiceProfile,
    private val audioPriority: AudioPriority,
    private val gainState: MutableFloatState,
    private val hapticPreviewState: MutableState<HapticGuide?>,
    private val previewSerialState: MutableLongState,
    private val voiceStatusState: MutableState<String>,
    private val mode: AlertMode
) {
@Composable
operator fun invoke(columnScope: ColumnScope) = with(columnScope) {
    Text("안내 방식", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    AlertMode.entries.forEach {
        // Both the whole row and the radio button use this lambda, so tapping anywhere in the
        // 56dp-high row selects the mode by its `id`.
        val selectMode = { modeIdState.value = it.id }
        Row(Modifier.fillMaxWidth().clickable(onClick = selectMode).heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = mode == it, onClick = selectMode)
            Column { Text(it.label, fontWeight = FontWeight.Bold); Text(if (it == AlertMode.VOICE) "한국어 목소리로 알려드려요." else "소리 없이 진동으로 알려드려요.", fontSize = 13.sp) }
        }
    }
    // Reads the saved settings, not the draft `mode`, so this line keeps showing the last saved
    // mode until the settings are saved.
    val modeLabel = settings.guidance.alertMode.label
    Text("현재 저장됨 · $modeLabel · 변경 후 설정을 저장해 주세요.", fontSize = 13.sp)
    Toggle("계속 가까우면 10초 화면 가리기", coverState.value) { coverState.value = it }
    if (mode == AlertMode.VOICE) {
        Text("영상과 안내 소리", fontWeight = FontWeight.Bold)
        AudioPriority.entries.forEach {
            // Audio priority is stored by enum `name`, while alert mode above is stored by `id`.
            val selectAudioPriority = { audioPriorityIdState.value = it.name }
            Row(Modifier.fillMaxWidth().clickable(onClick = selectAudioPriority).heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = audioPriority == it, onClick = selectAudioPriority); Column(Modifier.weight(1f)) { Text(it.label, fontWeight = FontWeight.Bold); Text(it.description, fontSize = 13.sp) } }
        }
        Text("다른 앱의 대응에 따라 달라져요. 전체 미디어 음량을 변경하거나 영상을 강제로 재생하지 않아요.", fontSize = 13.sp)
        // The gain is read once for this composition; the setter writes back to `gainState`, which
        // triggers a recomposition with the new value.
        VoiceSettingsPanel(activity, settings.voiceProfile, draftVoice, { voiceIdState.value = it.id }, gainState.floatValue, { gainState.floatValue = it }, audioPriority)
    } else {
        Text("일반 안내는 짧은 2회 진동 패턴을 5번, 전환 안내는 긴 3회 패턴을 1번 실행해요. 실제 진동은 기기 설정에 따라 달라져요.", fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = {
                MonitorRuntime.vibrationBlocked = false
                hapticPreviewState.value?.let {
                    // Incremented before `play`, so each press passes a new, larger serial than
                    // any earlier preview.
                    previewSerialState.longValue += 1L
                    it.play(previewSerialState.longValue, 1, 1f)
                }
            }, modifier = Modifier.weight(1f)) { Text("일반 진동 미리보기") }
            OutlinedButton(onClick = {
                MonitorRuntime.vibrationBlocked = false
                hapticPreviewState.value?.let {
                    previewSerialState.longValue += 1L
                    // The same as the general preview, except that the second argument is 2
                    // instead of 1.
                    it.play(previewSerialState.longValue, 2, 1f)
                }
            }, modifier = Modifier.weight(1f)) { Text("전환 진동 미리보기") }
        }
        TextButton(
            onClick = { confirmVibrationFelt(activity, voiceStatusState) }
        ) { Text("이 진동 느낌을 사용할게요") }
        TextButton(onClick = { pauseVibrationProtection(activity, hapticPreviewState, voiceStatusState) }) { Text("이번 실행 동안 일시 중지") }
        TextButton(onClick = { activity.soundSettings() }) { Text("기기 진동 설정 열기") }
        Text("기기 진동 설정이나 방해 금지에 따라 진동이 제한될 수 있어요. 자동으로 음성으로 바뀌지 않아요.", fontSize = 13.sp)
    }
    // Shown outside the branch above so that status messages from the confirm and pause actions
    // stay visible under the vibration controls.
    if (mode == AlertMode.VIBRATION) Text(voiceStatusState.value, fontSize = 13.sp)
    Text("첫 유효 가까움 → 바로 안내 → 완료 후 0.25초 간격 → 일반 안내 5회 → ‘화면을 멈추겠습니다.’ 전환 안내 1회 → 계속 가까우면 10초 가림. 멀어지거나 측정할 수 없으면 안내를 중지해요.", fontSize = 13.sp, lineHeight = 21.sp)
    Text("다른 앱으로 이동하면 마지막 저장값으로 보호가 계속돼요.", fontSize = 13.sp)
}

/**
 * Clears the block flag and then sends `RETRY`, so the flag is already cleared when the command is
 * sent.
 */
private fun confirmVibrationFelt(activity: MainActivity, voiceStatusState: MutableState<String>) {
    MonitorRuntime.vibrationBlocked = false
    voiceStatusState.value = "진동 느낌을 확인했어요. 설정을 저장해 주세요."
    MonitoringService.command(activity, MonitoringService.RETRY)
}

/**
 * Mirrors `confirmVibrationFelt`, but sets the block flag and stops any running preview before
 * sending the same `RETRY` command.
 */
private fun pauseVibrationProtection(
    activity: MainActivity,
    hapticPreviewState: MutableState<HapticGuide?>,
    voiceStatusState: MutableState<String>
) {
    MonitorRuntime.vibrationBlocked = true
    hapticPreviewState.value?.stop()
    voiceStatusState.value = "진동 보호가 일시 중단됐어요. 기기 진동/방해 금지 설정을 확인한 뒤 다시 체험해 주세요."
    MonitoringService.command(activity, MonitoringService.RETRY)
}
}
