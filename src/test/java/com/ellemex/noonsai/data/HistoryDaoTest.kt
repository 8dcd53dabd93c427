/*
 * Checks the history DAO against an in-memory Room database, built fresh for each test and closed
 * afterwards. Sessions are written with save, events with event, and maintain and clear are judged
 * by the rows observe returns and a raw count of the events table.
 */
package com.ellemex.noonsai.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryDaoTest {
    /**
     * The suspend DAO calls run under runBlocking on the test thread, so main-thread queries must
     * be allowed.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), HistoryDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.dao()
    /**
     * now is 100 days after the epoch, so now − 31 days stays positive.
     */
    private val now = 100L * 24 * 60 * 60 * 1000
    private val day = 24L * 60 * 60 * 1000

    @After fun close() = db.close()

    /**
     * Counts events directly, since the DAO shown here gives no way to read them.
     */
    private fun eventCount() = db.query("SELECT COUNT(*) FROM events", null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun savingTheSameIdReplacesTheRowAndNewestComesFirst() = runBlocking {
        dao.save(SessionRecord("a", now - day, now - day, "d1"))
        dao.save(SessionRecord("b", now, now, "d2"))
        // Saving id "a" again replaces its row with the new totals instead of adding a second row.
        dao.save(SessionRecord("a", now - day, now, "d1", totalMs = 5_000, covers = 1, closed = true))
        val rows = dao.observe().first()
        // "b", whose first timestamp is a day later, is listed first.
        assertEquals(listOf("b", "a"), rows.map { it.id })
        assertEquals(5_000L to 1, rows[1].totalMs to rows[1].covers)
    }

    @Test
    fun maintainMarksOpenSessionsInterruptedAndDropsWhatIsOlderThanThirtyDays() = runBlocking {
        dao.save(SessionRecord("open", now - day, now - day, "d"))
        dao.save(SessionRecord("done", now - day, now - day, "d", closed = true))
        dao.save(SessionRecord("old", now - 31 * day, now - 31 * day, "d", closed = true))
        dao.event(HistoryEvent(sessionId = "open", epoch = now - day, type = "warning"))
        dao.event(HistoryEvent(sessionId = "old", epoch = now - 31 * day, type = "warning"))
        // maintain closes the open session and marks it interrupted, and deletes the 31-day-old
        // session together with its event, leaving 1 event.
        dao.maintain(now)
        val rows = dao.observe().first().associateBy { it.id }
        assertEquals(setOf("open", "done"), rows.keys)
        assertEquals(true to true, rows.getValue("open").closed to rows.getValue("open").interrupted)
        assertEquals(false, rows.getValue("done").interrupted)
        assertEquals(1, eventCount())
    }

    @Test
    fun clearEmptiesSessionsAndEvents() = runBlocking {
        dao.save(SessionRecord("a", now, now, "d"))
        dao.event(HistoryEvent(sessionId = "a", epoch = now, type = "cover"))
        dao.clear()
        assertEquals(emptyList<SessionRecord>(), dao.observe().first())
        assertEquals(0, eventCount())
    }
}
