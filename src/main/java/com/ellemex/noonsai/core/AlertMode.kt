/*
 * Defines two alert modes, each with a stored id and a display label.
 */
package com.ellemex.noonsai.core

enum class AlertMode(val id: String, val label: String) {
    VOICE("voice", "음성 안내"),
    VIBRATION("vibration", "진동 안내");

    companion object {
        /**
         * A null or unknown id falls back to VOICE.
         */
        fun fromId(id: String?): AlertMode = entries.firstOrNull { it.id == id } ?: VOICE
    }
}
