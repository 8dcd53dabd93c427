package com.ellemex.noonsai.core

data class HapticPattern(val timings: List<Long>, val amplitudes: List<Int>) {
    /**
     * Sum of all timings, so level 2 runs 1140 ms and other levels 480 ms.
     */
    val durationMs: Long get() = timings.sum()
    companion object {
        // Level 2 gets three stronger, longer pulses; every other level two lighter ones.
        fun forLevel(level: Int): HapticPattern =
            if (level == 2) {
                // Timings alternate off/on with a leading zero delay, matching amplitudes index
                // for index.
                HapticPattern(listOf(0L, 300L, 120L, 300L, 120L, 300L), listOf(0, 190, 0, 190, 0, 190))
            } else {
                HapticPattern(listOf(0L, 180L, 120L, 180L), listOf(0, 110, 0, 110))
            }
    }
}
