/*
 * VoiceGuide connects an alert output to a shared voice controller, which it takes lazily from the
 * application object. It tracks at most one request at a time, keyed by owner, session id and
 * action id. It filters the controller's event stream so that only events for that key reach the
 * started, done, failed and status callbacks. prepare must run before speak can succeed, and its
 * first call subscribes to events. close is final: it stops playback, releases the prepared engine
 * and cancels the collector.
 */
package com.ellemex.noonsai.audio

import android.content.Context
import com.ellemex.noonsai.NoonsaiApplication
import com.ellemex.noonsai.core.AlertOutput
import com.ellemex.noonsai.core.AudioPriority
import com.ellemex.noonsai.core.GuidanceOutputKind
import com.ellemex.noonsai.core.VoiceError
import com.ellemex.noonsai.core.VoiceEventType
import com.ellemex.noonsai.core.VoiceOwner
import com.ellemex.noonsai.core.VoiceProfile
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class VoiceGuide(
    context: Context,
    private val started: (Long) -> Unit,
    private val done: (Long) -> Unit,
    private val failed: (Long, String) -> Unit,
    private val status: (String) -> Unit,
    private val routeChanged: () -> Unit = {},
    autoPrepare: Boolean = true,
    private val profile: () -> VoiceProfile = { VoiceProfile.CHILD_BOY },
    private val owner: VoiceOwner = VoiceOwner.MONITOR,
    private val priority: () -> AudioPriority = { AudioPriority.VOICE_PRIORITY },
) : AlertOutput {
    // The controller is created on first use, so every member except prepare and speak checks
    // isInitialized first and never forces it into existence.
    private val controllerDelegate = lazy { (context.applicationContext as NoonsaiApplication).voices }
    private val controller by controllerDelegate
    private var activeId: Long? = null
    // The session id can outlive the action id, because a MONITOR completion keeps it unless the
    // kind was COVER_NOTICE; the next speak then reuses it.
    private var activeSession: String? = null
    private var observing = false
    private var closed = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var prepared = false

    // profile is a function, so every read checks readiness against the current profile value.
    val ready: Boolean get() = prepared && !closed && controllerDelegate.isInitialized() &&
        controller.preparedFor(profile())
    val focusRetryAtMillis: Long? get() = if (controllerDelegate.isInitialized()) {
        controller.focusRetryAtMillis
    } else {
        null
    }
    val usable: Boolean get() {
        if (!prepared || closed || !controllerDelegate.isInitialized()) return false
        controller.refreshEnvironment()
        // This stays true while this guide owns the controller's active playback, even if the
        // profile is no longer prepared.
        return controller.usable && (ready || controller.ownsActive(owner, activeSession, activeId))
    }
    override val available: Boolean get() = usable
    val unavailableReason: String get() {
        return if (controllerDelegate.isInitialized()) {
            controller.availabilityMessage(profile())
        } else {
            "음성 안내를 준비해 주세요."
        }
    }

    init {
        if (autoPrepare) {
        prepare()
        }
    }

    /** Starts collecting voice events before preparing the controller for the current profile. */
    fun prepare(force: Boolean = false) {
        if (closed) return
        prepared = true
        val engine = controller
        if (!observing) {
            observing = true
            // UNDISPATCHED runs the collector on the caller's thread until its first suspension,
            // so it is already collecting before the engine calls below run.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                engine.events.collect { event ->
                val key = event.attempt.key
                // This drops events from other owners, stale sessions or superseded ids; an event
                // for id 5 that arrives after speak(6) is ignored.
                if (closed || !prepared || key.owner != owner || key.sessionId != activeSession ||
                    key.actionId != activeId) return@collect
                status(engine.state.value.message)
                when (event.type) {
                    VoiceEventType.PLAYBACK_STARTED -> started(key.actionId)
                    VoiceEventType.PLAYBACK_COMPLETED -> {
                        activeId = null
                        // Only a MONITOR guide keeps its session after a completion, and even then
                        // a COVER_NOTICE completion ends the session.
                        if (owner != VoiceOwner.MONITOR || event.attempt.kind == GuidanceOutputKind.COVER_NOTICE) {
                            activeSession = null
                        }
                        done(key.actionId)
                    }
                    VoiceEventType.PLAYBACK_FAILED -> {
                        activeId = null; activeSession = null
                        failed(key.actionId, VoiceController.errorMessage(event.error ?: VoiceError.PLAYBACK_ERROR, profile()))
                    }
                    VoiceEventType.PLAYBACK_CANCELLED -> {
                        activeId = null; activeSession = null
                        // A route change is reported through routeChanged, not as a failure.
                        if (event.error == VoiceError.ROUTE_CHANGED) {
                            routeChanged()
                        } else {
                            failed(key.actionId, "음성 안내가 중단됐어요. 다시 확인해 주세요.")
                        }
                    }
                    else -> Unit
                }
            }
            }
        }
        // Passing force makes the engine re-prepare from scratch; otherwise it only resumes.
        if (force) engine.reprepare() else engine.resume()
        engine.prepareProfile(profile())
        status(engine.availabilityMessage(profile()))
    }

    override fun play(id: Long, level: Int, gain: Float) {
        speak(id, gain)
    }

    override fun play(
        id: Long,
        level: Int,
        gain: Float,
        kind: GuidanceOutputKind,
    ) {
        speak(id, gain, kind)
    }

    override fun raiseGain(id: Long, gain: Float) {
        // A gain change is sent only for the action that is currently active, and only while a
        // session exists.
        if (closed || activeId != id || !controllerDelegate.isInitialized()) return
        val sessionId = activeSession ?: return
        controller.raiseGain(owner, sessionId, id, gain)
    }

    fun speak(
        id: Long,
        gain: Float,
        kind: GuidanceOutputKind = GuidanceOutputKind.DISTANCE_WARNING,
    ) {
        // A busy guide stops its current request first. A PREVIEW guide always stops, which clears
        // its session, so each preview gets a new UUID.
        if (activeId != null || owner == VoiceOwner.PREVIEW) {
            stop()
        }
        // A guide that is closed or unprepared reports failure through the callback and never
        // reaches the controller.
        if (closed || !prepared) {
            failed(id, "음성 안내가 준비되지 않았어요.")
            return
        }
        val sessionId = activeSession ?: UUID.randomUUID().toString().also { activeSession = it }
        activeId = id
        controller.request(owner, sessionId, id, profile(), gain, kind, priority())
    }

    override fun stop() {
        val sessionId = activeSession
        activeSession = null
        activeId = null
        // The controller is asked to stop only when a session existed, so stop on an idle guide
        // does nothing.
        if (controllerDelegate.isInitialized() && sessionId != null) controller.stop(owner, sessionId)
    }

    fun releasePrepared() {
        if (controllerDelegate.isInitialized()) controller.releasePrepared()
    }

    // The collector stays subscribed and observing stays true, so a later prepare turns events
    // back on without adding a second collector.
    fun suspendEngine() { stop(); prepared = false }

    fun close() {
        if (closed) return
        // closed is set before stop so the collector ignores any events emitted during shutdown.
        closed = true
        stop()
        prepared = false
        releasePrepared()
        scope.cancel()
    }

    companion object {
        const val MESSAGE = "거리가 너무 가까워요."
    }
}
