/*
 * Reads, counts and deletes rows of the event table and inserts Event objects, running each call
 * through Room's performBlocking on the database passed in. Inserts go through an
 * EventInsertAdapter built with this DAO, which writes each event's name as text. getEvents
 * reverses that with __InternalEventKey_stringToEnum, so both mappings must list the same names.
 * Writes run with the read-only flag false and inside a transaction, while reads run read-only
 * without one. Each prepared statement is closed in a finally block, even when binding or row
 * conversion throws.
 */
package app.events

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import com.appvestor.android.stats.events.Event
import com.appvestor.android.stats.events.InternalEventKey
import com.appvestor.android.stats.storage.StatsDatabase_Impl

public class EventDaoImpl(
  __db: StatsDatabase_Impl,
) : EventDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfEvent: EventInsertAdapter
  init {
    this.__db = __db
    // The adapter is built after __db is assigned and receives this DAO as its dao property.
    this.__insertAdapterOfEvent = EventInsertAdapter(this)
    // The instance is not kept.
    EventEntityAdapter()
  }

  /**
   * The vararg array goes to the adapter inside one write transaction, so each event is bound and
   * inserted in turn. A failing row, such as a conflict under INSERT OR ABORT, throws out of the
   * transaction instead of letting it commit.
   */
  public override fun insert(vararg events: Event): Unit = performBlocking(__db, false,
      true) { _connection ->
    __insertAdapterOfEvent.insert(_connection, events)
  }

  public override fun getEvents(limit: Int): List<Event> {
    // The limit is bound as a parameter, and in SQLite a negative limit means no limit. With no
    // ORDER BY, the rows come back in whatever order SQLite scans them.
    val _sql: String = "SELECT * FROM event LIMIT (?)"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name once, before stepping. A missing column throws
        // instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "event_id")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfCgid: Int = getColumnIndexOrThrow(_stmt, "cgid")
        val _columnIndexOfOptionalParams: Int = getColumnIndexOrThrow(_stmt, "optional_params")
        val _result: MutableList<Event> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: InternalEventKey
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfName)
          // Stored names map back to InternalEventKey. An unknown name throws
          // IllegalArgumentException, which ends the whole read after the finally block closes the
          // statement.
          _tmpName = __InternalEventKey_stringToEnum(_tmp)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpTime: Long
          _tmpTime = _stmt.getLong(_columnIndexOfTime)
          val _tmpCgid: String
          _tmpCgid = _stmt.getText(_columnIndexOfCgid)
          val _tmpOptionalParams: String?
          if (_stmt.isNull(_columnIndexOfOptionalParams)) {
            _tmpOptionalParams = null
          } else {
            _tmpOptionalParams = _stmt.getText(_columnIndexOfOptionalParams)
          }
          _result.add(Event(_tmpId, _tmpName, _tmpEventId, _tmpTime, _tmpCgid, _tmpOptionalParams))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun isEmpty(): Boolean {
    // The inner COUNT is compared with 0, so the single result row holds 1 when the table is empty
    // and 0 otherwise. For example, 3 stored events give 0, and isEmpty returns false.
    val _sql: String = "SELECT (SELECT COUNT(*) FROM event) == 0"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // A SELECT without FROM always yields one row, so this branch is only a fallback.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByEventIds(events: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM event WHERE event_id IN (")
    val _inputSize: Int = events.size
    // One placeholder is appended per id, so three ids give IN (?,?,?) and are bound at indexes 1
    // to 3. An empty list gives IN (), which SQLite accepts and which matches no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in events) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the DELETE, and its Boolean result is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is the inverse of the when in EventInsertAdapter.bind. A constant added to
   * InternalEventKey must be added in both places, because the compiler only checks the bind side
   * for completeness.
   */
  private fun __InternalEventKey_stringToEnum(_value: String): InternalEventKey = when (_value) {
    "AD_VIEWED" -> InternalEventKey.AD_VIEWED
    "PURCHASE_UPDATE" -> InternalEventKey.PURCHASE_UPDATE
    "PURCHASE_CURRENT" -> InternalEventKey.PURCHASE_CURRENT
    "PURCHASE_HISTORY" -> InternalEventKey.PURCHASE_HISTORY
    "PRODUCTS" -> InternalEventKey.PRODUCTS
    "CUSTOM_REVENUE" -> InternalEventKey.CUSTOM_REVENUE
    "DAU" -> InternalEventKey.DAU
    "AD_CLICKED" -> InternalEventKey.AD_CLICKED
    "AD_IMPRESSION" -> InternalEventKey.AD_IMPRESSION
    "AD_IMPRESSION_ERROR" -> InternalEventKey.AD_IMPRESSION_ERROR
    "AD_PURCHASE" -> InternalEventKey.AD_PURCHASE
    "AD_PURCHASE_ERROR" -> InternalEventKey.AD_PURCHASE_ERROR
    "AD_SUBSCRIPTION" -> InternalEventKey.AD_SUBSCRIPTION
    "AD_SUBSCRIPTION_ERROR" -> InternalEventKey.AD_SUBSCRIPTION_ERROR
    "AV_STATS_CONVERSION" -> InternalEventKey.AV_STATS_CONVERSION
    "FIRST_APP_OPEN" -> InternalEventKey.FIRST_APP_OPEN
    "FIRST_HOME_SCREEN" -> InternalEventKey.FIRST_HOME_SCREEN
    "APP_SESSION" -> InternalEventKey.APP_SESSION
    "APP_SESSION_DURATION" -> InternalEventKey.APP_SESSION_DURATION
    "FIRST_APP_SESSION_DURATION" -> InternalEventKey.FIRST_APP_SESSION_DURATION
    "APP_DAU" -> InternalEventKey.APP_DAU
    "APP_DAU_DAY_1" -> InternalEventKey.APP_DAU_DAY_1
    "APP_DAU_DAY_2_TO_7" -> InternalEventKey.APP_DAU_DAY_2_TO_7
    "APP_DAU_DAY_8_TO_14" -> InternalEventKey.APP_DAU_DAY_8_TO_14
    "APP_DAU_DAY_15_TO_30" -> InternalEventKey.APP_DAU_DAY_15_TO_30
    "IAS_PAYWALL_SHOWN" -> InternalEventKey.IAS_PAYWALL_SHOWN
    "IAS_PAYWALL_NO_SUBSCRIBE" -> InternalEventKey.IAS_PAYWALL_NO_SUBSCRIBE
    "PERMISSION_LOCATION_GRANTED" -> InternalEventKey.PERMISSION_LOCATION_GRANTED
    "PERMISSION_CAMERA_GRANTED" -> InternalEventKey.PERMISSION_CAMERA_GRANTED
    "PERMISSION_MICROPHONE_GRANTED" -> InternalEventKey.PERMISSION_MICROPHONE_GRANTED
    "PERMISSION_CONTACTS_GRANTED" -> InternalEventKey.PERMISSION_CONTACTS_GRANTED
    "PERMISSION_PHONE_GRANTED" -> InternalEventKey.PERMISSION_PHONE_GRANTED
    "PERMISSION_STORAGE_GRANTED" -> InternalEventKey.PERMISSION_STORAGE_GRANTED
    "PERMISSION_NOTIFICATION_GRANTED" -> InternalEventKey.PERMISSION_NOTIFICATION_GRANTED
    "PERMISSION_SMS_GRANTED" -> InternalEventKey.PERMISSION_SMS_GRANTED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }
}
