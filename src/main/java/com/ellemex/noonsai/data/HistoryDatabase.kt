/*
 * Declares the Room database holding session, event and upgrade-marker tables at schema version 2.
 * It exposes the single HistoryDao, and create opens the file with the 1→2 migration registered.
 */
package com.ellemex.noonsai.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [SessionRecord::class, HistoryEvent::class, UpgradeMarker::class], version = 2, exportSchema = false)
abstract class HistoryDatabase : RoomDatabase() {
    abstract fun dao(): HistoryDao
    companion object {
        /**
         * Moving from version 1 to 2 only adds the upgrade_markers table. IF NOT EXISTS keeps the
         * statement from failing when the table already exists.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS upgrade_markers (id TEXT NOT NULL PRIMARY KEY)")
            }
        }
        /**
         * The file name given here fixes which on-disk database is opened.
         */
        fun create(context: Context): HistoryDatabase = Room.databaseBuilder(context, HistoryDatabase::class.java, "noonsai-history.db").addMigrations(MIGRATION_1_2).build()
    }
}
