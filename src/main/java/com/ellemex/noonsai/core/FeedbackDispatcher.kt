/*
 * Sends guide actions to the voice or vibration output, picked by the current alert mode, and
 * drops actions whose type doesn't fit that mode. Changing the mode stops both outputs first, so
 * nothing started under the old mode keeps playing.
 */
package com.ellemex.noonsai.core

class FeedbackDispatcher(
  private var mode: AlertMode,
  private val voice: AlertOutput,
  private val vibration: AlertOutput
) {
  /**
   * Reports only the output the current mode selects; in VOICE mode it is the voice output's
   * availability.
   */
  val available: Boolean
    get() = activeOutput.available

  fun configure(value: AlertMode) {
    stop()
    mode = value
  }

  // Returns true when the action matched the current mode and was forwarded to an output.
  fun play(action: GuideAction): Boolean = when {
    action is GuideAction.Speak && mode == AlertMode.VOICE -> {
      voice.play(action.id, action.level, action.gain, action.kind)
      true
    }
    action is GuideAction.RaiseGain && mode == AlertMode.VOICE -> {
      voice.raiseGain(action.id, action.gain)
      true
    }
    action is GuideAction.Vibrate && mode == AlertMode.VIBRATION -> {
      // Vibration always plays at a fixed gain of 1f.
      vibration.play(action.id, action.level, 1f, action.kind)
      true
    }
    else -> false
  }

  fun stop() {
    voice.stop()
    vibration.stop()
  }

  private val activeOutput: AlertOutput
    get() = if (mode == AlertMode.VOICE) voice else vibration
}
