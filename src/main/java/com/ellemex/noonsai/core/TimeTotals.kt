/*
 * Millisecond breakdown of a session, as returned by SessionAccounting.finish.
 */
package com.ellemex.noonsai.core

data class TimeTotals(
    val totalMs: Long = 0,
    val validMs: Long = 0,
    val nearMs: Long = 0,
    val restMs: Long = 0,
    val unknownMs: Long = 0
)
