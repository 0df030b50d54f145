/*
 * Room DAO contract for stored events: insert in batches, read with a row limit, check for
 * emptiness and delete by event id.
 */
package app.events

import com.appvestor.android.stats.events.Event

/**
 * Access to the event table; EventDaoImpl is the implementation.
 */
interface EventDao {
    fun insert(vararg events: Event)

    fun getEvents(limit: Int): List<Event>

    fun isEmpty(): Boolean

    fun deleteByEventIds(events: List<String>)
}
