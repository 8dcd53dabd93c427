/*
 * Plays a level-based vibration pattern and reports its progress through callbacks: issued after
 * the vibrate call returns, elapsed once the pattern's duration has passed, and failed when the
 * vibrator is unavailable or vibrate throws. Every play first calls stop. Each stop increments a
 * generation counter, so a delayed completion left from an earlier play sees a changed generation
 * or request and reports nothing. close stops the vibrator and blocks later plays.
 */
package com.ellemex.noonsai.feedback

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import com.ellemex.noonsai.core.AlertOutput
import com.ellemex.noonsai.core.HapticPattern

/** 짧은 진동 안내를 출력합니다. */
class HapticGuide(
    context: Context,
    private val issued: (Long) -> Unit,
    private val elapsed: (Long) -> Unit,
    private val failed: (Long, String) -> Unit,
    private val status: (String) -> Unit,
    private val allowed: () -> Boolean = { true },
) : AlertOutput {
    // On S and later the vibrator comes from VibratorManager; on either path it can be null, and
    // supported is then false.
    private val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Vibrator::class.java)
    }
    private val handler = Handler(Looper.getMainLooper())
    private var request: Long? = null
    private var generation = 0L
    private var closed = false

    val supported: Boolean get() = vibrator?.hasVibrator() == true
    override val available: Boolean get() = !closed && supported && allowed()
    val unavailableReason: String
        get() = if (!supported) "이 기기는 진동 안내를 지원하지 않아요." else "진동 작동을 다시 확인해 주세요."

    override fun play(id: Long, level: Int, gain: Float) {
        stop()
        if (!available) {
            failed(id, unavailableReason)
            return
        }
        val device = vibrator ?: return
        val pattern = HapticPattern.forLevel(level)
        val amplitudes = if (device.hasAmplitudeControl()) {
            // 진폭 조절을 지원하면 패턴의 세기를 그대로 사용합니다.
            pattern.amplitudes.toIntArray()
        } else {
            // 진폭 조절을 지원하지 않으면 무음 구간은 유지하고 나머지는 기본 세기로 진동합니다.
            pattern.amplitudes.map { if (it == 0) 0 else -1 }.toIntArray()
        }
        // A repeat index of -1 plays the waveform once without looping.
        val effect = VibrationEffect.createWaveform(
            pattern.timings.toLongArray(),
            amplitudes,
            -1,
        )
        request = id
        // This value is captured so that a stop triggered from inside the status or issued
        // callbacks, which increments generation, is detected below.
        val currentGeneration = generation
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                device.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_NOTIFICATION))
            } else {
                @Suppress("DEPRECATION")
                device.vibrate(effect, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            }
            status("진동 요청 실행 · 기기 진동 설정에 따라 달라질 수 있어요")
            issued(id)
            // 콜백 도중 중지되었거나 다른 요청으로 바뀌었으면 완료 예약을 하지 않습니다.
            if (request != id || closed || currentGeneration != generation) return
            // For example, a 400 ms pattern reports elapsed 400 ms later, unless stop, close or
            // another play happens in between.
            handler.postDelayed(
                {
                    if (!closed && request == id && currentGeneration == generation) {
                        request = null
                        status("진동 패턴 시간이 지났어요 · 실제 느낌을 확인해 주세요")
                        elapsed(id)
                    }
                },
                pattern.durationMs,
            )
        } catch (e: RuntimeException) {
            // This clears the request and cancels any partly started vibration before the failure
            // is reported.
            stop()
            failed(id, "진동을 실행하지 못했어요. 기기 설정을 확인해 주세요.")
        }
    }

    override fun stop() {
        request = null
        generation += 1L
        // The null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
        runCatching { vibrator?.cancel() }
    }

    /** 진동을 멈추고 이후 요청과 지연 완료 콜백을 막습니다. */
    fun close() {
        // Repeated calls do nothing, because closed is set only after stop has run.
        if (closed) return
        stop()
        closed = true
    }
}
