/*
 * Checks SettingsRepository on a Preferences DataStore file in a temporary folder. update
 * validates and writes, flow decodes the stored values, and raw values written straight to the
 * store show how invalid entries are decoded.
 */
package com.ellemex.noonsai.data

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.ellemex.noonsai.core.AlertMode
import com.ellemex.noonsai.core.AppSettings
import com.ellemex.noonsai.core.AudioPriority
import com.ellemex.noonsai.core.Calibration
import com.ellemex.noonsai.core.GuideSettings
import com.ellemex.noonsai.core.VoiceProfile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    /**
     * The store and repository are lazy so the file is made only after the rule has created the
     * temporary folder, when the test body first uses them.
     */
    @get:Rule val folder = TemporaryFolder()
    private val store by lazy {
        // SupervisorJob keeps the store's scope alive if one of its jobs fails.
        PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob())) { File(folder.root, "s.preferences_pb") }
    }
    private val repository by lazy { SettingsRepository(ApplicationProvider.getApplicationContext(), store) }

    @Test
    fun updateIsReadBackTrimmedThroughTheFlow() = runBlocking {
        val saved = AppSettings(
            nickname = "  하늘 ", deviceName = "엄마 폰", breakMinutes = 30, lightEnabled = false, onboarded = true,
            guidance = GuideSettings(40, 0.5f, voiceEnabled = true, coverEnabled = false, alertMode = AlertMode.VIBRATION),
            calibration = Calibration(0.21, "sig"), voiceProfile = VoiceProfile.ADULT_MALE, audioPriority = AudioPriority.DUCK_MEDIA,
        )
        repository.update(saved)
        // The nickname "  하늘 " comes back as "하늘"; every other field round-trips unchanged.
        assertEquals(saved.copy(nickname = "하늘"), repository.flow.first())
        repository.update(saved.copy(calibration = null))
        // Writing a null calibration removes the one stored before.
        assertEquals(null, repository.flow.first().calibration)
    }

    @Test
    fun rejectedSettingsAreNotWritten() = runBlocking {
        // The inner runBlocking is needed because assertThrows takes a plain lambda; a blank
        // nickname and a 25-minute break are both refused.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.update(AppSettings(nickname = "  ")) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.update(AppSettings(breakMinutes = 25)) } }
        // Neither refused update changed the store, so it still decodes to defaults.
        assertEquals(AppSettings(), repository.flow.first())
    }

    @Test
    fun invalidStoredValuesDecodeToDefaults() = runBlocking {
        // Writes raw values that update would refuse, under the keys the repository reads.
        store.edit {
            it[stringPreferencesKey("alert_mode")] = "beep"
            it[intPreferencesKey("threshold_cm")] = 90
            it[floatPreferencesKey("max_gain")] = Float.NaN
            it[intPreferencesKey("break_minutes")] = 25
            it[doublePreferencesKey("calibration_span")] = 1.5
            it[stringPreferencesKey("calibration_signature_v1")] = "sig"
            it[stringPreferencesKey("voice_profile_id")] = "robot"
            it[stringPreferencesKey("audio_priority")] = "LOUD"
        }
        val decoded = repository.flow.first()
        // Every value falls back to its default except the 90 cm threshold, which decodes to 60.
        // The unknown alert mode leaves alertModeConfirmed false.
        assertEquals(AppSettings(guidance = GuideSettings(thresholdCm = 60), alertModeConfirmed = false), decoded)
    }
}
