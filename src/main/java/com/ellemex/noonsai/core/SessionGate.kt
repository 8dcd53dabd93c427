/*
 * Hands out tokens so that work can check whether its session is still current. Each start or
 * matching stop bumps the counter, so earlier tokens stop matching.
 */
package com.ellemex.noonsai.core

class SessionGate {
    private var sequence = 0L
    private var active: Long? = null

    @Synchronized
    fun start(): Long {
        sequence += 1
        active = sequence
        return sequence
    }

    @Synchronized
    fun isCurrent(token: Long): Boolean = active == token

    @Synchronized
    fun stop(token: Long? = null) {
        if (token == null || active == token) {
            active = null
            sequence += 1
        }
    }
}
