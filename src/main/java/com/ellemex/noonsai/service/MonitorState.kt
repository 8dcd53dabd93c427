/*
 * Immutable snapshot of monitoring status, published through MonitorRuntime's state flow. Its
 * defaults describe an idle monitor. nextBreakMs starts at 20 × 60,000 = 1,200,000 ms, and
 * readings such as distance and lux stay null until a value is supplied.
 */
package com.ellemex.noonsai.service

import com.ellemex.noonsai.core.TimeTotals

data class MonitorState(
    val running: Boolean = false,
    val starting: Boolean = false,
    val stopping: Boolean = false,
    val message: String = "아이 사용을 시작해 주세요",
    val distance: Double? = null,
    val lux: Float? = null,
    val dark: Boolean = false,
    val lightSupported: Boolean = true,
    val feedbackStatus: String = "보호자 설정에서 안내 방식을 확인해 주세요",
    val feedbackAvailable: Boolean = false,
    val coverDeadline: Long? = null,
    val regularRestDeadline: Long? = null,
    val breakDue: Boolean = false,
    val nextBreakMs: Long = 20 * 60_000L,
    val totals: TimeTotals = TimeTotals(),
    val overlayAvailable: Boolean = false,
    val savingHistory: Boolean = false,
    val pendingCoverId: Long? = null,
    val warningCompleted: Int = 0,
    val measurementFresh: Boolean = false,
    val overlayStatus: String = ""
)
