package com.ellemex.noonsai

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.ellemex.noonsai.core.AlertMode
import com.ellemex.noonsai.core.AppSettings
import com.ellemex.noonsai.core.AudioPriority
import com.ellemex.noonsai.core.Calibration
import com.ellemex.noonsai.core.CalibrationCollector
import com.ellemex.noonsai.core.FaceSample
import com.ellemex.noonsai.core.QrCodec
import com.ellemex.noonsai.core.VoiceProfile
import com.ellemex.noonsai.core.parseThreshold
import com.ellemex.noonsai.data.SettingsRepository
import com.ellemex.noonsai.feedback.HapticGuide
import com.ellemex.noonsai.sensing.FaceCamera
import com.ellemex.noonsai.service.MonitorRuntime
import com.ellemex.noonsai.service.MonitorState
import com.ellemex.noonsai.service.MonitoringService
import com.ellemex.noonsai.ui.ParentSettingsPanel
import com.ellemex.noonsai.ui.Toggle
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Home, onboarding with calibration, parent settings, history, QR sharing and the in-app cover. */
class MainActivity : ComponentActivity() {
    private val repository by lazy { SettingsRepository(this) }
    private val history by lazy { (application as NoonsaiApplication).history }
    private val collector = CalibrationCollector()
    private val calibration = MutableStateFlow<Calibration?>(null)
    private val cameraMessage = MutableStateFlow("얼굴을 화면 가운데에 맞춰 주세요")
    private val cameraAllowed = MutableStateFlow(false)
    private var pendingStart = false
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        cameraAllowed.value = granted(Manifest.permission.CAMERA)
        if (cameraAllowed.value && pendingStart) MonitoringService.command(this, MonitoringService.START)
        pendingStart = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    val settings by repository.flow.collectAsState(initial = null)
                    val state by MonitorRuntime.state.collectAsState()
                    settings?.let { App(it, state) }
                    state.pendingCoverId?.let { Cover(it) }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        MonitorRuntime.activityVisible = true
        cameraAllowed.value = granted(Manifest.permission.CAMERA)
    }

    override fun onPause() {
        MonitorRuntime.activityVisible = false
        super.onPause()
    }

    fun soundSettings() = startActivity(Intent(Settings.ACTION_SOUND_SETTINGS))

    fun voiceSettings() = startActivity(Intent("com.android.settings.TTS_SETTINGS"))

    /** Where the calibration camera hands on its samples: a steady run yields the Calibration. */
    internal fun calibrationSample(sample: FaceSample?, message: String) {
        cameraMessage.value = message
        if (sample == null) collector.clear() else collector.add(sample)?.let { calibration.value = it }
    }

    private fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun startProtection() {
        val needed = listOfNotNull(
            Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
        ).filterNot(::granted)
        if (needed.isEmpty()) {
            MonitoringService.command(this, MonitoringService.START)
        } else {
            pendingStart = true
            permissions.launch(needed.toTypedArray())
        }
    }

    @Composable
    private fun App(settings: AppSettings, state: MonitorState) {
        var screen by remember { mutableStateOf("home") }
        BackHandler(screen != "home") { screen = "home" }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when {
                !settings.onboarded -> Onboarding(settings)
                screen == "settings" -> ParentSettings(settings) { screen = "home" }
                screen == "history" -> History()
                screen == "share" -> Share(settings)
                else -> Home(settings, state) { screen = it }
            }
            if (screen != "home" && settings.onboarded) TextButton(onClick = { screen = "home" }) { Text("처음 화면으로") }
        }
    }

    @Composable
    private fun Home(settings: AppSettings, state: MonitorState, open: (String) -> Unit) {
        val scope = rememberCoroutineScope()
        Text("${settings.nickname}의 눈 거리 보호", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(state.message, fontSize = 18.sp)
        state.distance?.let { Text("현재 거리 ${it.toInt()}cm · 기준 ${settings.guidance.thresholdCm}cm") }
        if (state.running) {
            Text(state.feedbackStatus, fontSize = 14.sp)
            val totals = state.totals
            Text("사용 ${minutes(totals.totalMs)} · 측정 ${minutes(totals.validMs)} · 가까움 ${minutes(totals.nearMs)} · 쉼 ${minutes(totals.restMs)}", fontSize = 14.sp)
            Text("다음 쉬는 시간까지 ${minutes(state.nextBreakMs)}", fontSize = 14.sp)
            if (settings.lightEnabled) {
                Text(
                    when {
                        !state.lightSupported -> "이 기기는 밝기 센서가 없어요"
                        state.dark -> "주변이 어두워요. 불을 켜 주세요."
                        else -> "주변 밝기 ${state.lux?.toInt()?.let { "${it}lx" } ?: "확인 중"}"
                    },
                    fontSize = 14.sp,
                )
            }
            if (state.breakDue) {
                Text("${settings.breakMinutes}분이 지났어요. 20초 동안 먼 곳을 보며 쉬어요.", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { MonitoringService.command(this@MainActivity, MonitoringService.REST) }) { Text("지금 쉬기") }
                    OutlinedButton(onClick = { MonitoringService.command(this@MainActivity, MonitoringService.SNOOZE) }) { Text("5분 뒤에") }
                }
            }
            state.regularRestDeadline?.let { Text("쉬는 중 · ${((it - SystemClock.elapsedRealtime()) / 1000).coerceAtLeast(0)}초 남았어요") }
            Button(onClick = { MonitoringService.command(this@MainActivity, MonitoringService.STOP) }, Modifier.fillMaxWidth()) { Text("보호 멈추기") }
        } else {
            Button(onClick = ::startProtection, Modifier.fillMaxWidth(), enabled = !state.starting) { Text("보호 시작") }
        }
        if (!Settings.canDrawOverlays(this@MainActivity)) {
            Text("다른 앱을 쓰는 동안에도 화면을 가리려면 ‘다른 앱 위에 표시’를 허용해 주세요.", fontSize = 13.sp)
            TextButton(onClick = {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            }) { Text("다른 앱 위에 표시 허용") }
        }
        if (!settings.alertModeConfirmed) {
            Text("안내 방식이 ‘${settings.guidance.alertMode.label}’(으)로 정해져 있어요. 보호자가 확인해 주세요.", fontWeight = FontWeight.Bold)
            Button(onClick = { scope.launch { repository.update(settings.copy(alertModeConfirmed = true)) } }) { Text("이 안내 방식으로 확인") }
        }
        OutlinedButton(onClick = { open("settings") }, Modifier.fillMaxWidth()) { Text("보호자 설정") }
        OutlinedButton(onClick = { open("history") }, Modifier.fillMaxWidth()) { Text("사용 기록") }
        OutlinedButton(onClick = { open("share") }, Modifier.fillMaxWidth()) { Text("QR로 설정 공유") }
    }

    @Composable
    private fun Onboarding(settings: AppSettings) {
        val scope = rememberCoroutineScope()
        var nickname by remember { mutableStateOf(settings.nickname) }
        var deviceName by remember { mutableStateOf(settings.deviceName) }
        var calibrating by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf("") }
        val result by calibration.collectAsState()
        val message by cameraMessage.collectAsState()
        val allowed by cameraAllowed.collectAsState()
        Text("처음 설정", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (!calibrating) {
            OutlinedTextField(nickname, { nickname = it }, label = { Text("아이 이름") }, singleLine = true)
            OutlinedTextField(deviceName, { deviceName = it }, label = { Text("기기 이름") }, singleLine = true)
            if (result == null) Button(onClick = {
                cameraAllowed.value = granted(Manifest.permission.CAMERA)
                if (!cameraAllowed.value) permissions.launch(arrayOf(Manifest.permission.CAMERA))
                calibrating = true
            }) { Text("다음 · 거리 보정") }
        } else {
            Text("휴대폰을 아이 얼굴에서 35cm 떨어뜨려 3초 동안 가만히 들어 주세요.")
            if (!allowed) {
                Text("거리를 재려면 카메라 권한을 허용해 주세요.")
                return
            }
            DisposableEffect(Unit) {
                collector.clear()
                val camera = FaceCamera(this@MainActivity) { sample, text -> calibrationSample(sample, text) }
                val preview = PreviewView(this@MainActivity)
                previewView = preview
                camera.start(this@MainActivity, preview)
                onDispose { camera.close(); previewView = null }
            }
            previewView?.let { view -> AndroidView({ view }, Modifier.fillMaxWidth().height(240.dp)) }
            Text(if (result == null) message else "보정이 끝났어요.")
        }
        // A refused name leads back to the name fields; the finished calibration stays for the next save.
        result?.let { done ->
            Button(onClick = {
                scope.launch {
                    runCatching {
                        repository.update(settings.copy(nickname = nickname, deviceName = deviceName, calibration = done, onboarded = true))
                    }.onFailure { error = "이름은 1~20자, 기기 이름은 1~30자로 입력해 주세요."; calibrating = false }
                }
            }) { Text("보정 저장하고 시작") }
        }
        if (error.isNotEmpty()) Text(error, color = Color(0xFFC93845))
    }

    private var previewView: PreviewView? by mutableStateOf(null)

    @Composable
    private fun ParentSettings(settings: AppSettings, close: () -> Unit) {
        val scope = rememberCoroutineScope()
        val cover = remember { mutableStateOf(settings.guidance.coverEnabled) }
        val modeId = remember { mutableStateOf(settings.guidance.alertMode.id) }
        val voiceId = remember { mutableStateOf(settings.voiceProfile.id) }
        val priorityId = remember { mutableStateOf(settings.audioPriority.name) }
        val gain = remember { mutableFloatStateOf(settings.guidance.maxGain) }
        val haptic = remember { mutableStateOf<HapticGuide?>(null) }
        val previewSerial = remember { mutableLongStateOf(0L) }
        val voiceStatus = remember { mutableStateOf("") }
        var nickname by remember { mutableStateOf(settings.nickname) }
        var deviceName by remember { mutableStateOf(settings.deviceName) }
        var threshold by remember { mutableStateOf(settings.guidance.thresholdCm.toString()) }
        var breakMinutes by remember { mutableStateOf(settings.breakMinutes) }
        var lightEnabled by remember { mutableStateOf(settings.lightEnabled) }
        var error by remember { mutableStateOf("") }
        DisposableEffect(Unit) {
            MonitorRuntime.settingsVisible = true
            haptic.value = HapticGuide(this@MainActivity, {}, {}, { _, text -> voiceStatus.value = text }, { voiceStatus.value = it })
            onDispose {
                MonitorRuntime.settingsVisible = false
                haptic.value?.close()
            }
        }
        Text("보호자 설정", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(nickname, { nickname = it }, label = { Text("아이 이름") }, singleLine = true)
        OutlinedTextField(deviceName, { deviceName = it }, label = { Text("기기 이름") }, singleLine = true)
        OutlinedTextField(threshold, { threshold = it }, label = { Text("가까움 기준 (20~60cm)") }, singleLine = true)
        Text("쉬는 시간 간격", fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            listOf(15, 20, 30).forEach { minutes ->
                RadioButton(selected = breakMinutes == minutes, onClick = { breakMinutes = minutes })
                Text("${minutes}분")
            }
        }
        Toggle("어두운 곳 알림", lightEnabled) { lightEnabled = it }
        val mode = AlertMode.fromId(modeId.value)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ParentSettingsPanel(
                this@MainActivity, settings, cover, modeId, voiceId, priorityId, VoiceProfile.fromId(voiceId.value),
                AudioPriority.fromId(priorityId.value), gain, haptic, previewSerial, voiceStatus, mode,
            )(this)
        }
        if (error.isNotEmpty()) Text(error, color = Color(0xFFC93845))
        Button(onClick = {
            val cm = parseThreshold(threshold)
            if (cm == null) {
                error = "가까움 기준은 20~60 사이 숫자로 입력해 주세요."
                return@Button
            }
            val next = settings.copy(
                nickname = nickname, deviceName = deviceName, breakMinutes = breakMinutes, lightEnabled = lightEnabled,
                guidance = settings.guidance.copy(thresholdCm = cm, maxGain = gain.floatValue, coverEnabled = cover.value, alertMode = mode),
                voiceProfile = VoiceProfile.fromId(voiceId.value), audioPriority = AudioPriority.fromId(priorityId.value),
                alertModeConfirmed = true,
            )
            scope.launch {
                runCatching { repository.update(next) }
                    .onSuccess { close() }
                    .onFailure { error = "이름은 1~20자, 기기 이름은 1~30자로 입력해 주세요." }
            }
        }, Modifier.fillMaxWidth()) { Text("설정 저장") }
    }

    @Composable
    private fun History() {
        val scope = rememberCoroutineScope()
        val sessions by history.observe().collectAsState(initial = emptyList())
        Text("사용 기록", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (sessions.isEmpty()) Text("아직 기록이 없어요.")
        sessions.forEach {
            Column(Modifier.fillMaxWidth().background(Color(0xFFEFF3FA)).padding(12.dp)) {
                Text("${it.day}${if (it.interrupted) " · 중단됨" else ""}", fontWeight = FontWeight.Bold)
                Text("사용 ${minutes(it.totalMs)} · 측정 ${minutes(it.validMs)} · 가까움 ${minutes(it.nearMs)}")
                Text("쉼 ${minutes(it.restMs)} · 측정 못함 ${minutes(it.unknownMs)}")
                Text("안내 ${it.firstWarnings}회 · 전환 안내 ${it.secondWarnings}회 · 화면 가림 ${it.covers}회")
            }
        }
        OutlinedButton(onClick = { scope.launch { history.clear() } }, Modifier.fillMaxWidth()) { Text("기록 모두 지우기") }
    }

    @Composable
    private fun Share(settings: AppSettings) {
        val scope = rememberCoroutineScope()
        val payload = remember(settings) { QrCodec.encode(settings) }
        val code = remember(payload) { qrBitmap(payload) }
        var pasted by remember { mutableStateOf("") }
        var result by remember { mutableStateOf("") }
        Text("QR로 설정 공유", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Image(code.asImageBitmap(), "설정 QR 코드", Modifier.size(240.dp))
        Text(payload, fontSize = 11.sp)
        OutlinedTextField(pasted, { pasted = it }, label = { Text("스캔한 설정 붙여넣기") })
        Button(onClick = {
            val decoded = QrCodec.decode(pasted, settings)
            if (decoded == null) {
                result = "올바른 설정 QR이 아니에요. 아무것도 바꾸지 않았어요."
            } else {
                scope.launch { repository.update(decoded); result = "설정을 가져왔어요." }
            }
        }) { Text("설정 가져오기") }
        if (result.isNotEmpty()) Text(result)
    }

    @Composable
    private fun Cover(id: Long) {
        LaunchedEffect(id) { MonitorRuntime.coverPresented?.invoke(id) }
        Box(Modifier.fillMaxSize().background(Color(0xFF14285A)), contentAlignment = Alignment.Center) {
            Text("잠깐 쉬어요!\n화면에서 조금 멀어져 주세요", color = Color.White, fontSize = 28.sp)
        }
    }

    private fun qrBitmap(payload: String): Bitmap {
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 480, 480, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) BLACK else WHITE }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    private fun minutes(ms: Long) = "${ms / 60_000}분"

    private companion object {
        const val BLACK = 0xFF000000.toInt()
        const val WHITE = 0xFFFFFFFF.toInt()
    }
}
