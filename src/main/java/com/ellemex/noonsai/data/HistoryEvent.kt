/*
 * Room row for the events table; id 0 lets the database assign the key.
 */
package com.ellemex.noonsai.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "events") data class HistoryEvent(@PrimaryKey(autoGenerate = true) val id: Long = 0, val sessionId: String, val epoch: Long, val type: String, val episodeId: Long = 0)
