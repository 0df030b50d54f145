/*
 * Implements StatsDatabase for Room, which the databaseBuilder in StatsUtils finds by the _Impl
 * suffix on the class name. The open delegate creates, drops and validates the two tables, the
 * invalidation tracker watches them, and each DAO is built once per database on first use.
 * createAllTables and TABLES describe the same schema twice and must stay in step.
 */
package com.appvestor.android.stats.storage

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import app.events.EventDao
import app.events.EventDaoImpl
import app.events.SubEventDao
import app.events.SubEventDaoImpl

public class StatsDatabase_Impl : StatsDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls still share a single DAO.
   */
  private val _eventDao: Lazy<EventDao> = lazy { EventDaoImpl(this) }

  private val _subEventDao: Lazy<SubEventDao> = lazy { SubEventDaoImpl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate =
      object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
    public override fun createAllTables(connection: SQLiteConnection) {
      // Column types and nullability here must match TABLES, which onValidateSchema compares
      // against.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_name` TEXT NOT NULL, `event_id` TEXT NOT NULL, `time` INTEGER NOT NULL, `cgid` TEXT NOT NULL, `optional_params` TEXT)")
      connection.execSQL("CREATE TABLE IF NOT EXISTS `SubEvent` (`orderId` TEXT NOT NULL, `renewCount` INTEGER NOT NULL, PRIMARY KEY(`orderId`))")
      connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
      // OR REPLACE keeps a single row for this id, so the stored hash is always the current one.
      connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
    }

    public override fun dropAllTables(connection: SQLiteConnection) {
      // Drops only the two entity tables and leaves room_master_table to Room.
      connection.execSQL("DROP TABLE IF EXISTS `event`")
      connection.execSQL("DROP TABLE IF EXISTS `SubEvent`")
    }

    public override fun onCreate(connection: SQLiteConnection) {
    }

    public override fun onOpen(connection: SQLiteConnection) {
      // Lets the invalidation tracker prepare its bookkeeping on the newly opened connection.
      internalInitInvalidationTracker(connection)
    }

    public override fun onPreMigrate(connection: SQLiteConnection) {
    }

    public override fun onPostMigrate(connection: SQLiteConnection) {
    }

    /**
     * Each table found must have the columns the entities declare.
     */
    public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
      // Stops at the first table that differs and reports its expected and found forms. A missing
      // table reads back with no columns, so it fails too.
      for (_expected in TABLES) {
        val _existing: TableInfo = TableInfo.read(connection, _expected.name)
        if (_expected != _existing) {
          return ValidationResult(false, """${_expected.name}
              | Expected:
              |$_expected
              | Found:
              |$_existing""".trimMargin())
        }
      }
      return ValidationResult(true, null)
    }
  }

  /**
   * The two empty maps mean no shadow tables and no views; the watched tables are named as in
   * createAllTables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(this, emptyMap(), emptyMap(), "event", "SubEvent")

  public override fun clearAllTables() {
    // false means there are no foreign keys to defer, since neither table declares one.
    super.performClear(false, "event", "SubEvent")
  }

  public override fun eventDao(): EventDao = _eventDao.value

  public override fun subEventDao(): SubEventDao = _subEventDao.value

  private companion object {
    const val IDENTITY_HASH: String = "5d1b7c1c2f6e4a0c9e8f3b2a1d0c4e6f"

    /**
     * A primaryKeyPosition of 0 marks a column outside the primary key and 1 the first key column.
     * No default value is recorded.
     */
    fun column(name: String, type: String, notNull: Boolean, primaryKeyPosition: Int = 0) =
        name to TableInfo.Column(name, type, notNull, primaryKeyPosition, null, TableInfo.CREATED_FROM_ENTITY)

    /**
     * The schema the entities declare, compared against TableInfo.read during validation. The two
     * empty sets mean no foreign keys and no indices.
     */
    val TABLES: List<TableInfo> = listOf(
        TableInfo("event", mapOf(
            column("id", "INTEGER", true, 1),
            column("event_name", "TEXT", true),
            column("event_id", "TEXT", true),
            column("time", "INTEGER", true),
            column("cgid", "TEXT", true),
            column("optional_params", "TEXT", false),
        ), emptySet(), emptySet()),
        TableInfo("SubEvent", mapOf(
            column("orderId", "TEXT", true, 1),
            column("renewCount", "INTEGER", true),
        ), emptySet(), emptySet()),
    )
  }
}
