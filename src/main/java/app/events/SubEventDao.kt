/*
 * Declares and implements the store for subscription records, one row per order id with its renew
 * count. Every public call goes through write or query. These prepare the SQL on a connection
 * handed out by performBlocking, bind the arguments by position and close the statement in a
 * finally block, even when the step throws. Reads use a read-only connection without a
 * transaction; writes use a writable connection inside a transaction.
 */
package app.events

import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import com.appvestor.android.stats.events.SubEvent

/**
 * Access to the SubEvent table, keyed by order id.
 */
interface SubEventDao {
    fun get(orderId: String): SubEvent?

    fun insert(subEvent: SubEvent)

    fun updateRenewCount(orderId: String, renewCount: Int)

    fun delete(orderId: String)
}

/**
 * Every call runs blocking on the calling thread through performBlocking, as in EventDaoImpl.
 */
public class SubEventDaoImpl(
  private val __db: RoomDatabase,
) : SubEventDao {
  /**
   * Reads at most the first row, and an unknown order id gives null. renewCount is read as a long
   * and narrowed to Int.
   */
  public override fun get(orderId: String): SubEvent? =
      query("SELECT `orderId`, `renewCount` FROM `SubEvent` WHERE `orderId` = ?", orderId) { _stmt ->
        if (_stmt.step()) SubEvent(_stmt.getText(0), _stmt.getLong(1).toInt()) else null
      }

  public override fun insert(subEvent: SubEvent) {
    // OR ABORT means a second insert for an existing orderId breaks the primary key and fails
    // instead of replacing the row; use updateRenewCount for known ids.
    write("INSERT OR ABORT INTO `SubEvent` (`orderId`,`renewCount`) VALUES (?,?)",
        subEvent.orderId, subEvent.renewCount)
  }

  public override fun updateRenewCount(orderId: String, renewCount: Int) {
    // Changes nothing when no row has that orderId; it does not insert one.
    write("UPDATE `SubEvent` SET `renewCount` = ? WHERE `orderId` = ?", renewCount, orderId)
  }

  public override fun delete(orderId: String) {
    write("DELETE FROM `SubEvent` WHERE `orderId` = ?", orderId)
  }

  private fun write(_sql: String, vararg _args: Any) {
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        bind(_stmt, _args)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun <R> query(_sql: String, vararg _args: Any, read: (SQLiteStatement) -> R): R =
      performBlocking(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          bind(_stmt, _args)
          read(_stmt)
        } finally {
          _stmt.close()
        }
      }

  /**
   * SQLite parameters count from 1, hence _index + 1. An Int is bound as a long and everything
   * else as text; for example, updateRenewCount(id, 3) binds 1 to 3L and 2 to id.
   */
  private fun bind(_stmt: SQLiteStatement, _args: Array<out Any>) {
    _args.forEachIndexed { _index, _arg ->
      if (_arg is Int) _stmt.bindLong(_index + 1, _arg.toLong()) else _stmt.bindText(_index + 1, _arg.toString())
    }
  }
}
