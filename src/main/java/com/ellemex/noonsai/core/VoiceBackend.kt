/*
 * Where an attempt's audio comes from: local playback or text-to-speech.
 */
package com.ellemex.noonsai.core

enum class VoiceBackend { LOCAL, TTS }
