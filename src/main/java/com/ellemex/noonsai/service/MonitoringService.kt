/*
 * Runs one protection session as a foreground camera service: FaceCamera samples become estimated
 * distances, which are smoothed and fed to GuidanceEngine, and the actions the engine returns are
 * carried out as voice, vibration or a screen cover. A 250 ms ticker on the main looper drives the
 * engine's timed steps, break and light reminders, the rollover of the record at local midnight
 * and a history save every 10 s. Intents reach onStartCommand, and settings reach
 * applyConfiguration. UI state goes into MonitorRuntime.mutable only while a session token is
 * held. startSession must build every lateinit part before the camera and ticker start, and
 * stopSession tears them down.
 */
package com.ellemex.noonsai.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.ellemex.noonsai.NoonsaiApplication
import com.ellemex.noonsai.audio.VoiceGuide
import com.ellemex.noonsai.core.AppSettings
import com.ellemex.noonsai.core.BreakPolicy
import com.ellemex.noonsai.core.DistanceDisplayPolicy
import com.ellemex.noonsai.core.DistanceModel
import com.ellemex.noonsai.core.DistanceSmoother
import com.ellemex.noonsai.core.FaceSample
import com.ellemex.noonsai.core.FeedbackDispatcher
import com.ellemex.noonsai.core.GuidanceEngine
import com.ellemex.noonsai.core.GuidanceOutputKind
import com.ellemex.noonsai.core.GuideAction
import com.ellemex.noonsai.core.LightPolicy
import com.ellemex.noonsai.core.SessionAccounting
import com.ellemex.noonsai.core.nextMidnight
import com.ellemex.noonsai.data.HistoryEvent
import com.ellemex.noonsai.data.SessionRecord
import com.ellemex.noonsai.data.SettingsRepository
import com.ellemex.noonsai.feedback.HapticGuide
import com.ellemex.noonsai.sensing.FaceCamera
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The protection session: camera samples become distances, guidance, warnings and the screen
 * cover, beside break and light reminders and the usage history.
 */
class MonitoringService : LifecycleService() {
    /**
     * Runs the ticker, and the light and engine work it triggers, on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy because the application object is only read once the service is attached and first
     * needs history.
     */
    private val history by lazy { (application as NoonsaiApplication).history }
    /**
     * Stays at defaults until the settings flow delivers; startSession builds the session from
     * whatever value is held at that moment.
     */
    private var settings = AppSettings()
    /**
     * Non-null only between startSession and stopSession; it gates commands, reconfiguration and
     * every publish.
     */
    private var token: Long? = null
    /**
     * Assigned in startSession; commands that use them check token first, and stopSession returns
     * early without a token, so they are not touched before START.
     */
    private lateinit var engine: GuidanceEngine
    private lateinit var dispatcher: FeedbackDispatcher
    private lateinit var voice: VoiceGuide
    private lateinit var haptic: HapticGuide
    private lateinit var camera: FaceCamera
    private lateinit var accounting: SessionAccounting
    private lateinit var breaks: BreakPolicy
    private val smoother = DistanceSmoother()
    private val display = DistanceDisplayPolicy()
    private val light = LightPolicy()
    /**
     * Mirrors whether lightListener is registered, so that registering and unregistering each
     * happen once.
     */
    private var lightRegistered = false
    /**
     * The current day's history row; it is replaced at midnight, and every count and save goes
     * through it.
     */
    private var record: SessionRecord? = null
    /**
     * Wall-clock ms of the next local midnight, which tick compares against to start a new record.
     */
    private var dayEnd = 0L
    /**
     * Wall-clock time of the last saveRecord, used to throttle periodic saves to SAVE_MS.
     */
    private var savedAt = 0L
    /**
     * Kept so that hideCover can remove the same view from the WindowManager.
     */
    private var overlay: View? = null

    /**
     * Reposts itself after each tick; stopSession removes the pending post to end the loop.
     */
    private val ticker = object : Runnable {
        override fun run() {
            tick()
            handler.postDelayed(this, TICK_MS)
        }
    }

    private val lightListener = object : SensorEventListener {
        // values[0] is the light reading in lux for a TYPE_LIGHT sensor; it is stamped with
        // elapsed time for LightPolicy.
        override fun onSensorChanged(event: SensorEvent) {
            light.sample(now(), event.values[0])
            publish { copy(lux = event.values[0]) }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    override fun onCreate() {
        super.onCreate()
        // Collects settings for as long as the service lifecycle lasts, so new values arrive
        // whether or not a session runs.
        lifecycleScope.launch { SettingsRepository(this@MonitoringService).flow.collect(MonitoringServiceSettingsCollector(this@MonitoringService)) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            // A repeated START while running is ignored, so a second session is never stacked on
            // the first.
            START -> if (token == null) startSession()
            STOP -> stopSession()
            // Recovers stalled feedback in the engine, then re-prepares the voice; only RETRY uses
            // the intent's flag.
            RETRY -> if (token != null) {
                handle(engine.recoverFeedback(now()))
                voice.prepare(intent.getBooleanExtra(EXTRA_FLAG, false))
            }
            // A rest starts only if no break is already running; the due flag is cleared and the
            // new deadline is published.
            REST -> if (token != null && breaks.deadline == null) {
                breaks.start(now())
                accounting.rest(now(), true)
                publish { copy(breakDue = false, regularRestDeadline = breaks.deadline) }
            }
            SNOOZE -> if (token != null) {
                breaks.snooze(now())
                publish { copy(breakDue = false) }
            }
        }
        // Without a session the service asks to stop; stopSelf(startId) only stops if no newer
        // start request has arrived since.
        if (token == null) stopSelf(startId)
        // If the system kills the service it is not restarted, so a session only ever begins from
        // an explicit START.
        return START_NOT_STICKY
    }

    /** Takes new settings; a running session reconfigures its guidance, outputs, breaks and light. */
    fun applyConfiguration(value: AppSettings) {
        // The previous value is kept so that each part is reconfigured only when its own setting
        // changed.
        val previous = settings
        settings = value
        // Outside a session the new settings are only stored; startSession reads them later.
        if (token == null) return
        val now = now()
        if (value.guidance != previous.guidance) {
            dispatcher.configure(value.guidance.alertMode)
            handle(engine.configure(value.guidance, now))
        }
        if (value.voiceProfile != previous.voiceProfile || value.audioPriority != previous.audioPriority) voice.prepare()
        // A new break length replaces the policy, so the break countdown restarts from now.
        if (value.breakMinutes != previous.breakMinutes) breaks = BreakPolicy(now, value.breakMinutes)
        // Runs on every change, so turning the light option on or off registers or drops the
        // sensor.
        updateLightSensor()
        publish { copy(feedbackAvailable = dispatcher.available) }
    }

    private fun startSession() {
        val session = MonitorRuntime.sessions.start()
        token = session
        // Replaces the whole state rather than updating it, which clears the totals and message
        // left by the previous session.
        MonitorRuntime.mutable.value = MonitorState(starting = true, message = "보호를 시작하고 있어요")
        // Called before anything slow, because a service started with startForegroundService has
        // to call startForeground promptly.
        startInForeground()
        val now = now()
        engine = GuidanceEngine(settings.guidance, externalVoiceWatchdog = true)
        // Voice and haptic callbacks report back into the engine; finished outputs are handled and
        // then counted through recordCompletion.
        voice = VoiceGuide(
            this,
            started = { engine.speechStarted(it, now()) },
            done = { handle(engine.speechDone(it, now())); recordCompletion() },
            failed = { id, message -> handle(engine.speechFailed(id, now())); publish { copy(feedbackStatus = message) } },
            status = { publish { copy(feedbackStatus = it) } },
            profile = { settings.voiceProfile },
            priority = { settings.audioPriority },
        )
        haptic = HapticGuide(
            this,
            issued = { engine.vibrationIssued(it, now()) },
            elapsed = { handle(engine.vibrationWindowElapsed(it, now())); recordCompletion() },
            failed = { id, message -> handle(engine.feedbackFailed(id, now())); publish { copy(feedbackStatus = message) } },
            status = { publish { copy(feedbackStatus = it) } },
            allowed = { !MonitorRuntime.vibrationBlocked },
        )
        dispatcher = FeedbackDispatcher(settings.guidance.alertMode, voice, haptic)
        accounting = SessionAccounting(now)
        breaks = BreakPolicy(now, settings.breakMinutes)
        // The callback captures this session's token, so a cover reported after a restart is
        // ignored. It only counts the cover when the engine accepts the id.
        MonitorRuntime.coverPresented = { id ->
            if (token == session && engine.coverShown(id, now())) {
                publish { copy(coverDeadline = engine.coverDeadline) }
                saveEvent("cover", engine.episodeId)
                record = record?.let { it.copy(covers = it.covers + 1) }
            }
        }
        // Records use wall-clock time, while the engine and accounting use elapsed time from
        // now().
        val epoch = System.currentTimeMillis()
        openRecord(epoch)
        // Queued on the single-thread writer before the first save, so maintenance runs ahead of
        // this session's opening row.
        historyWriter.launch { history.maintain(epoch) }
        saveRecord(closed = false)
        updateLightSensor()
        // Samples that arrive after the session ended are dropped by the isCurrent check.
        camera = FaceCamera(this) { sample, message -> if (MonitorRuntime.sessions.isCurrent(session)) onSample(sample, message) }
        camera.start(this)
        handler.postDelayed(ticker, TICK_MS)
        publish { copy(starting = false, running = true, feedbackAvailable = dispatcher.available) }
    }

    private fun startInForeground() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "눈 거리 보호", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("눈 거리 보호 중")
            .setContentText("화면과 눈 사이 거리를 확인하고 있어요")
            .setOngoing(true)
            .build()
        // From Android Q on, the foreground type must be declared, here as camera, to match the
        // service's camera use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun stopSession() {
        // Returns when no session is held, so onDestroy after a STOP does nothing more.
        val session = token ?: return
        // Published before token is cleared, because publish is silent once token is null.
        publish { copy(stopping = true) }
        handler.removeCallbacks(ticker)
        camera.close()
        hideCover()
        voice.close()
        haptic.close()
        if (lightRegistered) getSystemService(SensorManager::class.java).unregisterListener(lightListener)
        lightRegistered = false
        // The closing save comes before the token is cleared, so its savingHistory flag is still
        // published.
        saveRecord(closed = true)
        MonitorRuntime.coverPresented = null
        MonitorRuntime.sessions.stop(session)
        token = null
        // Set directly because publish no longer works; it leaves the final totals for the UI.
        MonitorRuntime.mutable.value = MonitorState(message = "보호를 멈췄어요", totals = accounting.finish(now()))
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    override fun onDestroy() {
        stopSession()
        super.onDestroy()
    }

    /** Where FaceCamera hands on each sample, or null with the reason when there is none. */
    internal fun onSample(sample: FaceSample?, cameraMessage: String) {
        val now = now()
        val calibration = settings.calibration
        // A distance exists only with both a face sample and a saved calibration; either missing
        // gives null.
        val estimate = if (sample != null && calibration != null) DistanceModel.estimate(calibration, sample) else null
        // Null estimates also go to the smoother, which decides what distance, if any, to report
        // for this instant.
        val distance = smoother.add(now, estimate)
        val threshold = settings.guidance.thresholdCm
        val near = display.update(now, distance, threshold)
        accounting.sample(now, distance, threshold)
        handle(
            engine.sample(
                now, distance, sample?.timeMs ?: now, dispatcher.available, sample?.trackingToken, coverAvailable(),
            ),
        )
        // The message is chosen in order: missing calibration first, then no distance, then near
        // or fine. For example, a smoothed 27.8 with a threshold of 30 that DistanceDisplayPolicy
        // marks as near shows "화면과 너무 가까워요 · 27cm", since toInt truncates.
        val message = when {
            calibration == null -> "거리 보정이 없어 거리를 잴 수 없어요. 처음 설정에서 보정해 주세요."
            distance == null -> cameraMessage
            near -> "화면과 너무 가까워요 · ${distance.toInt()}cm"
            else -> "알맞은 거리예요 · ${distance.toInt()}cm"
        }
        publish { copy(message = message, distance = distance, measurementFresh = distance != null) }
    }

    private fun tick() {
        val now = now()
        val outputReady = dispatcher.available
        // The overlay permission is read once per tick and used both for cover availability and
        // the published status.
        val overlay = Settings.canDrawOverlays(this)
        handle(engine.tick(now, outputReady, coverAvailable(overlay)))
        // When a running break completes, accounting leaves the rest state and the break deadline
        // is cleared.
        if (breaks.completed(now)) {
            accounting.rest(now, false)
            publish { copy(regularRestDeadline = null) }
        }
        val epoch = System.currentTimeMillis()
        // Compares wall-clock time with dayEnd. For example, a session begun at 23:59:50 closes a
        // record of about 10 s at the first tick after midnight, then starts fresh accounting and
        // a new record dated the next day.
        if (epoch >= dayEnd) {
            // A new day closes the day's record and opens the next one.
            saveRecord(closed = true)
            accounting = SessionAccounting(now)
            openRecord(epoch)
        }
        // Saves every 10 s; a rollover save just before resets savedAt, so it does not save twice.
        if (epoch - savedAt >= SAVE_MS) saveRecord(closed = false)
        // Darkness is reported only while the option is on and the sensor is actually registered.
        val dark = settings.lightEnabled && lightRegistered && light.tick(now)
        publish {
            copy(
                breakDue = breakDue || breaks.due(now),
                nextBreakMs = breaks.remaining(now),
                dark = dark,
                totals = accounting.finish(now),
                warningCompleted = engine.completedCount,
                coverDeadline = engine.coverDeadline,
                feedbackAvailable = outputReady,
                overlayAvailable = overlay,
                overlayStatus = if (overlay) "" else "다른 앱 위에 표시 권한이 없어 앱 화면에서만 가릴 수 있어요",
            )
        }
    }

    private fun handle(actions: List<GuideAction>) {
        // Actions run in the engine's order; covers and stopping are handled here, and anything
        // else is played by the dispatcher.
        actions.forEach { action ->
            when (action) {
                is GuideAction.Cover -> showCover(action.id)
                GuideAction.HideCover -> hideCover()
                GuideAction.StopFeedback -> dispatcher.stop()
                else -> dispatcher.play(action)
            }
        }
    }

    /**
     * A cover can be shown when the app's own activity is visible or the app may draw over other
     * apps.
     */
    private fun coverAvailable(overlay: Boolean = Settings.canDrawOverlays(this)) = MonitorRuntime.activityVisible || overlay

    private fun showCover(id: Long) {
        // A visible activity takes the cover id through pendingCoverId and reports back through
        // coverPresented itself.
        if (MonitorRuntime.activityVisible) {
            publish { copy(pendingCoverId = id) }
            return
        }
        // Without overlay permission nothing is shown and the engine is not told the cover
        // appeared.
        if (!Settings.canDrawOverlays(this)) return
        val view = TextView(this).apply {
            text = "잠깐 쉬어요!\n화면에서 조금 멀어져 주세요"
            textSize = 28f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(20, 40, 90))
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.OPAQUE,
        )
        getSystemService(WindowManager::class.java).addView(view, params)
        overlay = view
        // Reports the shown cover through the same callback the activity uses, so the engine and
        // history count it.
        MonitorRuntime.coverPresented?.invoke(id)
    }

    private fun hideCover() {
        overlay?.let { getSystemService(WindowManager::class.java).removeView(it) }
        overlay = null
        // Clears both the overlay path and the activity path, along with the published deadline.
        publish { copy(pendingCoverId = null, coverDeadline = null) }
    }

    private fun updateLightSensor() {
        val sensors = getSystemService(SensorManager::class.java)
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_LIGHT)
        // The sensor is wanted only while a session runs, the option is on and the device has a
        // light sensor.
        val wanted = settings.lightEnabled && sensor != null && token != null
        if (wanted && !lightRegistered) sensors.registerListener(lightListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        if (!wanted && lightRegistered) sensors.unregisterListener(lightListener)
        lightRegistered = wanted
        publish { copy(lightSupported = sensor != null) }
    }

    /** Counts a warning or notice that the engine has just accepted as complete. */
    private fun recordCompletion() {
        // Uses the request the engine last accepted as complete; with none, or without a record,
        // nothing is counted.
        val request = engine.acceptedCompletionRequest ?: return
        val current = record ?: return
        // DISTANCE_WARNING counts as a first warning with a "warning" event; any other kind counts
        // as a second warning with a "notice" event.
        record = if (request.kind == GuidanceOutputKind.DISTANCE_WARNING) {
            saveEvent("warning", request.episodeId)
            current.copy(firstWarnings = current.firstWarnings + 1)
        } else {
            saveEvent("notice", request.episodeId)
            current.copy(secondWarnings = current.secondWarnings + 1)
        }
    }

    private fun openRecord(epoch: Long) {
        val zone = ZoneId.systemDefault()
        dayEnd = nextMidnight(epoch, zone)
        // LocalDate.toString gives an ISO date such as 2026-12-01, which labels the day's record
        // in local time.
        val day = Instant.ofEpochMilli(epoch).atZone(zone).toLocalDate().toString()
        record = SessionRecord(UUID.randomUUID().toString(), epoch, epoch, day)
    }

    private fun saveRecord(closed: Boolean) {
        val epoch = System.currentTimeMillis()
        // Totals come from the accounting at this moment; the copy's id and counts stay as they
        // are in record.
        val totals = accounting.finish(now())
        val saved = record?.copy(
            updatedEpoch = epoch, totalMs = totals.totalMs, validMs = totals.validMs, nearMs = totals.nearMs,
            restMs = totals.restMs, unknownMs = totals.unknownMs, closed = closed,
        ) ?: return
        record = saved
        savedAt = epoch
        publish { copy(savingHistory = true) }
        historyWriter.launch {
            history.save(saved)
            // Cleared on the shared state directly rather than through publish, so the flag is
            // cleared even after the session has stopped.
            MonitorRuntime.mutable.update { it.copy(savingHistory = false) }
        }
    }

    private fun saveEvent(type: String, episodeId: Long) {
        // Events are tied to the current record's id and are dropped when no record exists.
        val sessionId = record?.id ?: return
        val event = HistoryEvent(sessionId = sessionId, epoch = System.currentTimeMillis(), type = type, episodeId = episodeId)
        historyWriter.launch { history.event(event) }
    }

    private fun publish(change: MonitorState.() -> MonitorState) {
        // Updates made without a session are dropped, so late callbacks cannot overwrite the final
        // state set by stopSession.
        if (token != null) MonitorRuntime.mutable.update(change)
    }

    /**
     * Elapsed realtime keeps running through sleep and is not moved by wall-clock changes, so
     * engine timings stay consistent.
     */
    private fun now() = SystemClock.elapsedRealtime()

    companion object {
        const val START = "com.ellemex.noonsai.START"
        const val STOP = "com.ellemex.noonsai.STOP"
        const val RETRY = "com.ellemex.noonsai.RETRY"
        const val REST = "com.ellemex.noonsai.REST"
        const val SNOOZE = "com.ellemex.noonsai.SNOOZE"
        private const val EXTRA_FLAG = "flag"
        private const val CHANNEL = "monitor"
        private const val NOTIFICATION_ID = 1
        private const val TICK_MS = 250L
        private const val SAVE_MS = 10_000L

        // History writes run one at a time, in order, and outlive the service so the closing save lands.
        private val historyWriter = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

        fun command(context: Context, action: String, flag: Boolean = false) {
            val intent = Intent(context, MonitoringService::class.java).setAction(action).putExtra(EXTRA_FLAG, flag)
            // Only START needs startForegroundService, since only that path calls startForeground;
            // other actions reach a running service.
            if (action == START) ContextCompat.startForegroundService(context, intent) else context.startService(intent)
        }
    }
}
