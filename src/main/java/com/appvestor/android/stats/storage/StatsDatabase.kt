/*
 * The Room database declaration: version 1 with the event and SubEvent tables and no exported
 * schema. The two DAO getters are how StatsUtils reaches the tables.
 */
package com.appvestor.android.stats.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import app.events.EventDao
import app.events.SubEventDao
import com.appvestor.android.stats.events.Event
import com.appvestor.android.stats.events.SubEvent

/**
 * The library's Room database. StatsDatabase_Impl is its hand-written implementation.
 */
@Database(entities = [Event::class, SubEvent::class], version = 1, exportSchema = false)
abstract class StatsDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao

    abstract fun subEventDao(): SubEventDao
}
