/*
 * Orders TTS voices by their names in natural string order.
 */
package com.ellemex.noonsai.audio

import android.speech.tts.Voice

internal class VoiceNameComparator : Comparator<Voice> {
    override fun compare(a: Voice, b: Voice): Int = compareValues(a.name, b.name)
}
