/*
 * Room data access for session and event history, ordering sessions newest first by startedEpoch.
 * The maintain and clear methods group several statements so that each runs as a single
 * transaction.
 */
package com.ellemex.noonsai.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    /**
     * Replacing on conflict means saving a record with an existing id overwrites that row, so the
     * same call both inserts and updates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun save(record: SessionRecord)
    @Insert suspend fun event(event: HistoryEvent)
    @Query("SELECT * FROM sessions ORDER BY startedEpoch DESC") fun observe(): Flow<List<SessionRecord>>
    @Query("UPDATE sessions SET closed = 1, interrupted = 1 WHERE closed = 0") suspend fun recoverInterrupted()
    @Query("DELETE FROM events WHERE epoch < :before") suspend fun pruneEvents(before: Long)
    @Query("DELETE FROM sessions WHERE startedEpoch < :before") suspend fun pruneSessions(before: Long)
    @Query("DELETE FROM events") suspend fun deleteEvents()
    @Query("DELETE FROM sessions") suspend fun deleteSessions()
    /**
     * Closes any sessions still open and marks them interrupted, then drops events and sessions
     * older than 30 days: 30L*24*60*60*1000 = 2,592,000,000 ms before now. The L suffix keeps the
     * product Long, since it exceeds Int's maximum.
     */
    @Transaction suspend fun maintain(now: Long) { recoverInterrupted(); pruneEvents(now - 30L * 24 * 60 * 60 * 1000); pruneSessions(now - 30L * 24 * 60 * 60 * 1000) }
    /**
     * Events go first, then sessions, inside one transaction.
     */
    @Transaction suspend fun clear() { deleteEvents(); deleteSessions() }
}
