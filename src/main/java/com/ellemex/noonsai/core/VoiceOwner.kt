/*
 * Whether a voice request comes from monitoring or from a preview.
 */
package com.ellemex.noonsai.core

enum class VoiceOwner { MONITOR, PREVIEW }
