/*
 * Checks QrCodec's JSON round trip. decode merges shared fields into the given local settings and
 * returns null for any payload that does not fit the schema exactly.
 */
package com.ellemex.noonsai.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QrCodecTest {
    /**
     * Alert mode and onboarded are set here, so the tests can show which fields come from the
     * local settings rather than the payload.
     */
    private val local = AppSettings(nickname = "이전", guidance = GuideSettings(alertMode = AlertMode.VIBRATION), onboarded = true)

    @Test
    fun roundTripCarriesSharedSettingsAndKeepsTheLocalAlertMode() {
        val shared = AppSettings(
            nickname = "하늘", breakMinutes = 15, lightEnabled = false,
            guidance = GuideSettings(thresholdCm = 40, maxGain = 0.5f, voiceEnabled = false, coverEnabled = false),
        )
        val decoded = QrCodec.decode(QrCodec.encode(shared), local)
        // The nickname, break, light and guidance fields come from the payload, while alertMode
        // and onboarded stay local.
        assertEquals(
            local.copy(nickname = "하늘", breakMinutes = 15, lightEnabled = false, guidance = shared.guidance.copy(alertMode = AlertMode.VIBRATION)),
            decoded,
        )
    }

    @Test
    fun versionOneTakesDefaultGuidance() {
        // A schema-1 payload has no guidance block, so guidance is the default with the local
        // alert mode; the nickname " 별 " is trimmed.
        val payload = """{"app":"noonsai","schemaVersion":1,"nickname":" 별 ","preferences":{"breakEveryMinutes":30,"lightReminderEnabled":true}}"""
        assertEquals(local.copy(nickname = "별", breakMinutes = 30, guidance = GuideSettings(alertMode = AlertMode.VIBRATION)), QrCodec.decode(payload, local))
    }

    @Test
    fun invalidPayloadsAreRejected() {
        val good = QrCodec.encode(AppSettings(nickname = "하늘"))
        // Each bad payload is made by text replacement on the encoder's output, so it depends on
        // the exact key spelling and default values such as "schemaVersion":2 and
        // "breakEveryMinutes":20. If a pattern stops matching, that payload stays valid and its
        // assertion fails.
        val bad = listOf(
            "not json",
            good.replace("\"하늘\"", "\"" + "가".repeat(1_400) + "\""),
            good.replace("{\"app\"", "{\"extra\":1,\"app\""),
            good.replace("\"noonsai\"", "\"other\""),
            good.replace("\"schemaVersion\":2", "\"schemaVersion\":3"),
            good.replace("\"schemaVersion\":2", "\"schemaVersion\":\"2\""),
            good.replace("\"하늘\"", "\"   \""),
            good.replace("\"하늘\"", "7"),
            good.replace("\"하늘\"", "\"" + "가".repeat(21) + "\""),
            good.replace("\"breakEveryMinutes\":20", "\"breakEveryMinutes\":25"),
            good.replace("\"nearThresholdCm\":30", "\"nearThresholdCm\":70"),
            good.replace("\"maxAppGain\":0.8", "\"maxAppGain\":\"0.8\""),
            good.replace("\"voiceEnabled\":true", "\"voiceEnabled\":\"true\""),
            good.replace("\"coverEnabled\":true,", ""),
            good.replace("\"coverEnabled\":true", "\"coverEnabled\":true,\"alertMode\":\"voice\""),
        )
        bad.forEachIndexed { index, payload ->
            assertNull("payload $index", QrCodec.decode(payload, local))
        }
    }
}
