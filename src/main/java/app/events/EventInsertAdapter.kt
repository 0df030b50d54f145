/*
 * Binds one Event to the six parameters of an INSERT into the Event table, and EventDaoImpl.insert
 * uses it for each entity it is given. The event name is written as the text of its enum constant.
 * When rows are read, __InternalEventKey_stringToEnum in EventDaoImpl turns that text back into
 * the constant.
 */
package app.events

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.appvestor.android.stats.events.Event
import com.appvestor.android.stats.events.InternalEventKey

public class EventInsertAdapter(
  public val dao: EventDaoImpl,
) : EntityInsertAdapter<Event>() {
  /**
   * Columns and parameters line up by position, 1 to 6, with bind below. nullif turns a bound id
   * of 0 into NULL, so when id is an integer primary key, a new Event with id 0 lets SQLite choose
   * the key, while a nonzero id is stored as given. OR ABORT makes a conflict throw and undo only
   * this statement.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `Event` (`id`,`event_name`,`event_id`,`time`,`cgid`,`optional_params`) VALUES (nullif(?, 0),?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: Event) {
    statement.bindLong(1, entity.id.toLong())
    // The when has no else branch, so it must stay exhaustive over InternalEventKey. A new
    // constant fails to compile until it is given its text here.
    val _tmp: String = when (entity.name) {
      InternalEventKey.AD_VIEWED -> "AD_VIEWED"
      InternalEventKey.PURCHASE_UPDATE -> "PURCHASE_UPDATE"
      InternalEventKey.PURCHASE_CURRENT -> "PURCHASE_CURRENT"
      InternalEventKey.PURCHASE_HISTORY -> "PURCHASE_HISTORY"
      InternalEventKey.PRODUCTS -> "PRODUCTS"
      InternalEventKey.CUSTOM_REVENUE -> "CUSTOM_REVENUE"
      InternalEventKey.DAU -> "DAU"
      InternalEventKey.AD_CLICKED -> "AD_CLICKED"
      InternalEventKey.AD_IMPRESSION -> "AD_IMPRESSION"
      InternalEventKey.AD_IMPRESSION_ERROR -> "AD_IMPRESSION_ERROR"
      InternalEventKey.AD_PURCHASE -> "AD_PURCHASE"
      InternalEventKey.AD_PURCHASE_ERROR -> "AD_PURCHASE_ERROR"
      InternalEventKey.AD_SUBSCRIPTION -> "AD_SUBSCRIPTION"
      InternalEventKey.AD_SUBSCRIPTION_ERROR -> "AD_SUBSCRIPTION_ERROR"
      InternalEventKey.AV_STATS_CONVERSION -> "AV_STATS_CONVERSION"
      InternalEventKey.FIRST_APP_OPEN -> "FIRST_APP_OPEN"
      InternalEventKey.FIRST_HOME_SCREEN -> "FIRST_HOME_SCREEN"
      InternalEventKey.APP_SESSION -> "APP_SESSION"
      InternalEventKey.APP_SESSION_DURATION -> "APP_SESSION_DURATION"
      InternalEventKey.FIRST_APP_SESSION_DURATION -> "FIRST_APP_SESSION_DURATION"
      InternalEventKey.APP_DAU -> "APP_DAU"
      InternalEventKey.APP_DAU_DAY_1 -> "APP_DAU_DAY_1"
      InternalEventKey.APP_DAU_DAY_2_TO_7 -> "APP_DAU_DAY_2_TO_7"
      InternalEventKey.APP_DAU_DAY_8_TO_14 -> "APP_DAU_DAY_8_TO_14"
      InternalEventKey.APP_DAU_DAY_15_TO_30 -> "APP_DAU_DAY_15_TO_30"
      InternalEventKey.IAS_PAYWALL_SHOWN -> "IAS_PAYWALL_SHOWN"
      InternalEventKey.IAS_PAYWALL_NO_SUBSCRIBE -> "IAS_PAYWALL_NO_SUBSCRIBE"
      InternalEventKey.PERMISSION_LOCATION_GRANTED -> "PERMISSION_LOCATION_GRANTED"
      InternalEventKey.PERMISSION_CAMERA_GRANTED -> "PERMISSION_CAMERA_GRANTED"
      InternalEventKey.PERMISSION_MICROPHONE_GRANTED -> "PERMISSION_MICROPHONE_GRANTED"
      InternalEventKey.PERMISSION_CONTACTS_GRANTED -> "PERMISSION_CONTACTS_GRANTED"
      InternalEventKey.PERMISSION_PHONE_GRANTED -> "PERMISSION_PHONE_GRANTED"
      InternalEventKey.PERMISSION_STORAGE_GRANTED -> "PERMISSION_STORAGE_GRANTED"
      InternalEventKey.PERMISSION_NOTIFICATION_GRANTED -> "PERMISSION_NOTIFICATION_GRANTED"
      InternalEventKey.PERMISSION_SMS_GRANTED -> "PERMISSION_SMS_GRANTED"
    }
    statement.bindText(2, _tmp)
    statement.bindText(3, entity.eventId)
    statement.bindLong(4, entity.time)
    statement.bindText(5, entity.cgid)
    // The value is copied to a local so the null check and the bind see the same value. A null is
    // bound as SQL NULL rather than as text.
    val _tmpOptionalParams: String? = entity.optionalParams
    if (_tmpOptionalParams == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpOptionalParams)
    }
  }
}
