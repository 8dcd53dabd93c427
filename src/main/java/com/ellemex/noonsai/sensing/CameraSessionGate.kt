/*
 * Hands out increasing binding numbers and accepts only the newest one; close also bumps the
 * counter, so every earlier binding is rejected from then on.
 */
package com.ellemex.noonsai.sensing

internal class CameraSessionGate {
    private var generation = 0L
    private var closed = false

    @Synchronized
    fun nextBinding(): Long? =
        if (closed) null else ++generation

    @Synchronized
    fun accepts(binding: Long): Boolean =
        !closed && binding == generation

    @Synchronized
    fun close() {
        closed = true
        ++generation
    }
}
