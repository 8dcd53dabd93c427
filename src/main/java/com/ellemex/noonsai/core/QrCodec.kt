/*
 * Serializes settings into a fixed schemaVersion 2 JSON string and strictly validates such strings
 * back into settings. decode accepts versions 1 and 2 and rejects unknown keys, wrong value types
 * or out-of-range values. It returns null on any failure instead of throwing. Fields the payload
 * does not carry, including the alert mode, come from the current settings.
 */
package com.ellemex.noonsai.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object QrCodec {
    fun encode(s: AppSettings): String = buildJsonObject {
        put("app", "noonsai")
        put("schemaVersion", 2)
        put("nickname", s.nickname)
        put("preferences", buildJsonObject {
            put("nearThresholdCm", s.guidance.thresholdCm)
            put("maxAppGain", s.guidance.maxGain)
            put("voiceEnabled", s.guidance.voiceEnabled)
            put("coverEnabled", s.guidance.coverEnabled)
            put("breakEveryMinutes", s.breakMinutes)
            put("lightReminderEnabled", s.lightEnabled)
        })
    }.toString()

    fun decode(s: String, current: AppSettings): AppSettings? = runCatching {
        // Size cap in UTF-8 bytes, checked before parsing.
        require(s.toByteArray().size <= 4096)
        val root = Json.parseToJsonElement(s).jsonObject
        // Exact key set: a missing or extra top-level key rejects the payload.
        require(root.keys == setOf("app", "schemaVersion", "nickname", "preferences"))
        require(root["app"]?.jsonPrimitive?.content == "noonsai")
        val version = root.int("schemaVersion")
        require(version in 1..2)
        val nickname = root.getValue("nickname").jsonPrimitive.also { require(it.isString) }.content.trim()
        require(nickname.length in 1..20)
        val p = root.getValue("preferences").jsonObject
        val interval = p.int("breakEveryMinutes")
        require(interval in listOf(15, 20, 30))
        val allowed = if (version == 1) {
            setOf("breakEveryMinutes", "lightReminderEnabled", "vibrationEnabled")
        } else setOf("nearThresholdCm", "maxAppGain", "voiceEnabled", "coverEnabled", "breakEveryMinutes", "lightReminderEnabled")
        // Keys may be absent here, but each one read below must exist or getValue throws; version
        // 1's vibrationEnabled is accepted and ignored.
        require(p.keys.all { it in allowed })
        // Version 1 carries no guidance, so a default GuideSettings is used.
        val guide = if (version == 1) GuideSettings()
        else GuideSettings(p.int("nearThresholdCm"), p.getValue("maxAppGain").jsonPrimitive.also { require(!it.isString) }.float,
            p.bool("voiceEnabled"), p.bool("coverEnabled"))
        current.copy(nickname = nickname, guidance = guide.copy(alertMode = current.guidance.alertMode),
            breakMinutes = interval, lightEnabled = p.bool("lightReminderEnabled"))
    }.getOrNull()

    /**
     * Quoted values such as "15" are rejected, so numbers and booleans must be JSON literals.
     */
    private fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.also { require(!it.isString) }.int
    private fun JsonObject.bool(key: String) = getValue(key).jsonPrimitive.also { require(!it.isString) }.boolean
}
