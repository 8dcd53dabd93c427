/*
 * Turns TTS utterance progress events into policy transitions that the VoiceController dispatches,
 * stamped with the controller's current time. Each callback passes the listener's generation and
 * the utterance id to ttsCallback, whose block gets an item whose key identifies the utterance to
 * the policy.
 */
package com.ellemex.noonsai.audio

import android.speech.tts.UtteranceProgressListener
import com.ellemex.noonsai.core.VoiceError

internal class VoiceTtsListener(
    private val controller: VoiceController,
    private val generation: Int,
) : UtteranceProgressListener() {
    override fun onStart(id: String) = controller.ttsCallback(generation, id) {
        controller.dispatch(controller.policy.playbackStarted(it.key, controller.now()))
    }

    override fun onDone(id: String) = controller.ttsCallback(generation, id) {
        // A finished utterance is still reported as failed when environmentBlock returns an error.
        val environmentFailure = controller.environmentBlock()
        controller.dispatch(
            if (environmentFailure == null) {
                controller.policy.playbackCompleted(it.key, controller.now())
            } else {
                controller.policy.failed(it.key, environmentFailure, controller.now())
            }
        )
    }

    @Deprecated("Framework callback")
    override fun onError(id: String) = controller.ttsCallback(generation, id) {
        controller.dispatch(controller.policy.failed(it.key, VoiceError.PLAYBACK_ERROR, controller.now()))
    }

    /**
     * The error code is dropped, so every error becomes PLAYBACK_ERROR.
     */
    override fun onError(id: String, errorCode: Int) = onError(id)

    /**
     * A stop counts as a playback failure whether or not it interrupted speech.
     */
    override fun onStop(id: String, interrupted: Boolean) =
        controller.ttsCallback(generation, id) {
            controller.dispatch(controller.policy.failed(it.key, VoiceError.PLAYBACK_ERROR, controller.now()))
        }
}
