/*
 * Returns the median of up to five estimates from the last second. A null estimate clears the
 * history.
 */
package com.ellemex.noonsai.core

class DistanceSmoother {
    private val values = ArrayDeque<Pair<Long, Double>>()

    fun add(now: Long, estimate: Double?): Double? {
        if (estimate == null) {
            values.clear()
            return null
        }
        while (values.isNotEmpty() && now - values.first().first >= 1_000) values.removeFirst()
        values += now to estimate
        while (values.size > 5) values.removeFirst()
        // Uses the upper median for even counts, e.g. [30, 32, 40, 41] gives 40.
        return values.map(Pair<Long, Double>::second).sorted()[values.size / 2]
    }
}
