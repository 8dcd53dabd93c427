/*
 * Allows one pending delivery on the main executor at a time, so post returns false while an
 * earlier callback is still queued or running.
 */
package com.ellemex.noonsai.sensing

import java.util.concurrent.Executor

internal class CameraResultDelivery(private val main: Executor) {
    @Volatile
    var hasPending: Boolean = false
        private set

    @Synchronized
    fun post(deliver: () -> Unit): Boolean {
        if (hasPending) return false
        hasPending = true
        try {
            main.execute {
                try {
                    deliver()
                } finally {
                    hasPending = false
                }
            }
            return true
        } catch (error: RuntimeException) {
            // If execute throws, the flag is reset here, since otherwise every later post would
            // return false.
            hasPending = false
            throw error
        }
    }
}
