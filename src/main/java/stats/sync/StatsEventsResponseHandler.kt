/*
 * Rebuilds Event objects from the events array inside a request's stats object and removes them
 * from local storage through StatsUtils.deleteEvents. Each JSON entry becomes an Event carrying
 * its name, id, time and cgid, plus adunit when that key exists. The full list is logged before
 * deletion.
 */
package stats.sync

import android.content.Context
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.Event
import com.appvestor.android.stats.events.InternalEventKey
import com.appvestor.android.stats.logging.logd
import org.json.JSONObject

internal class StatsEventsResponseHandler(
    private val request: JSONObject,
    private val context: Context
) {

    suspend fun handle() {
        val events = mutableListOf<Event>()
        // The JSON getters throw if the request lacks a stats object with an events array, and
        // nothing in this method catches that.
        val eventsJsonArray = request.getJSONObject("stats").getJSONArray("events")
        for (i in 0 until eventsJsonArray.length()) {
            // The cast throws ClassCastException if an array element is not a JSON object, which
            // aborts the whole method before anything is deleted.
            val eventJson = eventsJsonArray[i] as JSONObject
            val event =
                if (eventJson.has("adunit")) {
                    // A name that InternalEventKey.fromString maps to null is given AD_VIEWED, so
                    // an entry with an unknown name is still built and deleted.
                    Event(
                        InternalEventKey.fromString(eventJson.getString("name"))
                            ?: InternalEventKey.AD_VIEWED,
                        eventJson.getString("id"),
                        eventJson.getLong("time"),
                        eventJson.getString("cgid"),
                        eventJson.getString("adunit")
                    )
                } else {
                    Event(
                        InternalEventKey.fromString(eventJson.getString("name"))
                            ?: InternalEventKey.AD_VIEWED,
                        eventJson.getString("id"),
                        eventJson.getLong("time"),
                        eventJson.getString("cgid")
                    )
                }
            events += event
        }
        logd { responseMessage(events) }
        StatsUtils.deleteEvents(context, events)
    }

    private fun responseMessage(events: MutableList<Event>) = "onResponse: $events"
}
