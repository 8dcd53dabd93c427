/*
 * Identifies an attempt by owner, session, action and attempt number.
 */
package com.ellemex.noonsai.core

data class VoiceKey(
    val owner: VoiceOwner,
    val sessionId: String,
    val actionId: Long,
    val attemptId: Long
)
