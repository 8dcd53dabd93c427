/*
 * Room row in the sessions table for one session, keyed by string id, with millisecond totals and
 * counters starting at zero.
 */
package com.ellemex.noonsai.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * HistoryDao.recoverInterrupted sets closed and interrupted together on rows still open.
 */
@Entity(tableName = "sessions") data class SessionRecord(@PrimaryKey val id: String, val startedEpoch: Long, val updatedEpoch: Long, val day: String, val totalMs: Long = 0, val validMs: Long = 0, val nearMs: Long = 0, val restMs: Long = 0, val unknownMs: Long = 0, val firstWarnings: Int = 0, val secondWarnings: Int = 0, val covers: Int = 0, val closed: Boolean = false, val interrupted: Boolean = false)
