/*
 * Schedules breaks that fall due after the configured minutes and run for 20 seconds once started.
 * When a break completes, the next one is scheduled from the moment it completed.
 */
package com.ellemex.noonsai.core

class BreakPolicy(now: Long, private val minutes: Int) {
    private var dueAt = now + minutes * 60_000L
    var deadline: Long? = null
        private set

    /**
     * A break in progress, meaning a deadline is set, is never reported as due again.
     */
    fun due(now: Long) = deadline == null && now >= dueAt
    fun remaining(now: Long) = (dueAt - now).coerceAtLeast(0)

    fun snooze(now: Long) {
        dueAt = now + 5 * 60_000L
    }

    fun start(now: Long) {
        deadline = now + 20_000L
    }

    /**
     * Pushes the due time later; negative durations are treated as zero.
     */
    fun excludeDuration(duration: Long) {
        dueAt += duration.coerceAtLeast(0)
    }

    /**
     * Returns true only once per break, then clears the deadline and reschedules. For example,
     * with minutes=20 and completion at t, dueAt becomes t+1,200,000.
     */
    fun completed(now: Long): Boolean {
        val end = deadline ?: return false
        if (now < end) return false
        deadline = null
        dueAt = now + minutes * 60_000L
        return true
    }
}
