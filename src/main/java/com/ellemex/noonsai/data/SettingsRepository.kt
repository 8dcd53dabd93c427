/*
 * Persists the app settings in a Preferences DataStore and turns each stored snapshot into an
 * AppSettings value. Reads go through flow, which decodes every emission with decode and fills in
 * defaults for missing or invalid entries. Writes go through update, which checks the text and
 * break limits, then rewrites every field in one edit. The key set K is shared by both paths, so a
 * key and its type must match on each side.
 */
package com.ellemex.noonsai.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.ellemex.noonsai.core.AlertMode
import com.ellemex.noonsai.core.AppSettings
import com.ellemex.noonsai.core.AudioPriority
import com.ellemex.noonsai.core.Calibration
import com.ellemex.noonsai.core.GuideSettings
import com.ellemex.noonsai.core.VoiceProfile
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Every repository built with the default store uses this single named store on the context.
 */
private val Context.preferences by preferencesDataStore("noonsai-settings")

/** Owns every Preferences key used for the app settings. */
class SettingsRepository(
    context: Context,
    private val store: DataStore<Preferences> = context.preferences,
) {
    // A read IOException becomes empty preferences, so the flow emits all-default settings instead
    // of failing; any other exception still propagates.
    val flow: Flow<AppSettings> = store.data
        .catch { if (it is IOException) emit(emptyPreferences()) else throw it }
        .map(::decode)

    suspend fun update(s: AppSettings) {
        // Limits apply to the trimmed text, and the trimmed text is what gets stored; a nickname
        // of "   " trims to length 0 and throws before anything is written.
        require(s.nickname.trim().length in 1..20 && s.deviceName.trim().length in 1..30)
        // These are the same three values decode accepts, so a saved break always reads back
        // unchanged.
        require(s.breakMinutes in listOf(15, 20, 30))
        store.edit { p ->
            p[K.mode] = s.guidance.alertMode.id
            p[K.confirmed] = s.alertModeConfirmed
            p[K.name] = s.nickname.trim()
            p[K.device] = s.deviceName.trim()
            p[K.threshold] = s.guidance.thresholdCm
            p[K.gain] = s.guidance.maxGain
            p[K.voice] = s.guidance.voiceEnabled
            p[K.cover] = s.guidance.coverEnabled
            p[K.voiceProfile] = s.voiceProfile.id
            p[K.audioPriority] = s.audioPriority.name
            p[K.minutes] = s.breakMinutes
            p[K.light] = s.lightEnabled
            p[K.onboard] = s.onboarded
            // The schema value is written on every update, but decode never reads it.
            p[K.schema] = 2
            // Only the calibration span and signature are saved; without a calibration both are cleared.
            s.calibration?.let {
                p[K.span] = it.eyeSpan
                p[K.signature] = it.signature
            } ?: run {
                p.remove(K.span)
                p.remove(K.signature)
            }
        }
    }

    companion object {
        // Decodes stored preferences, falling back to defaults for missing or invalid values.
        internal fun decode(p: Preferences): AppSettings {
            val span = p[K.span]
            val signature = p[K.signature]
            val guide = GuideSettings(
                (p[K.threshold] ?: 30).coerceIn(20, 60), p[K.gain]?.takeIf { it.isFinite() && it in 0.2f..1.0f } ?: 0.8f,
                p[K.voice] ?: true, p[K.cover] ?: true, AlertMode.fromId(p[K.mode]),
            )
            val rawBreak = p[K.minutes] ?: 20
            return AppSettings(
                p[K.name] ?: "우리 아이", p[K.device] ?: "가족 휴대폰", guide,
                rawBreak.takeIf { it in listOf(15, 20, 30) } ?: 20, p[K.light] ?: true,
                span?.takeIf { it.isFinite() && it > 0 && it < 1 }?.let { s -> signature?.takeIf { it.isNotBlank() }?.let { Calibration(s, it) } },
                p[K.onboard] ?: false,
                (p[K.mode]?.let { id -> AlertMode.entries.any { it.id == id } } ?: true) && (p[K.confirmed] ?: p[K.voice] != false),
                VoiceProfile.fromId(p[K.voiceProfile]),
                AudioPriority.fromId(p[K.audioPriority]),
            )
        }
    }

    // These key strings locate values saved earlier, so renaming one leaves its old value unread
    // and the default is used instead.
    private object K {
        val mode = stringPreferencesKey("alert_mode")
        val confirmed = booleanPreferencesKey("alert_mode_confirmed")
        val name = stringPreferencesKey("nickname")
        val device = stringPreferencesKey("device")
        val threshold = intPreferencesKey("threshold_cm")
        val gain = floatPreferencesKey("max_gain")
        val voice = booleanPreferencesKey("voice")
        val cover = booleanPreferencesKey("cover")
        val voiceProfile = stringPreferencesKey("voice_profile_id")
        val audioPriority = stringPreferencesKey("audio_priority")
        val minutes = intPreferencesKey("break_minutes")
        val light = booleanPreferencesKey("light")
        val span = doublePreferencesKey("calibration_span")
        val signature = stringPreferencesKey("calibration_signature_v1")
        val onboard = booleanPreferencesKey("onboarded")
        val schema = intPreferencesKey("schema")
    }
}
