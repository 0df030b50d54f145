package stats.sync

import android.content.Context
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.Event
import com.appvestor.android.stats.events.InternalEventKey
import com.appvestor.android.stats.logging.logd
import org.json.JSONObject

internal class StatsEventsResponseHandler(
    private val response: JSONObject,
    private val context: Context
) {

    suspend fun handle() {
        val events = mutableListOf<Event>()
        // The cast and the JSON getters throw if the response lacks a stats object with an events
        // array, and nothing in this method catches that.
        val eventsJsonArray = (response as JSONObject)
            .getJSONObject("stats").getJSONArray("events")
        for (i in 0 until eventsJsonArray.length()) {
            val tempEventJsonObject = eventsJsonArray[i] as JSONObject
            val tempEvent =
                if (tempEventJsonObject.has("adunit")) {
                    // A name that fromString does not map is recorded as AD_VIEWED.
                    Event(
                        InternalEventKey.fromString(tempEventJsonObject.getString("name"))
                            ?: InternalEventKey.AD_VIEWED,
                        tempEventJsonObject.getString("id"),
                        tempEventJsonObject.getLong("time"),
                        tempEventJsonObject.getString("cgid"),
                        tempEventJsonObject.getString("adunit")
                    )
                } else {
                    Event(
                        InternalEventKey.fromString(tempEventJsonObject.getString("name"))
                            ?: InternalEventKey.AD_VIEWED,
                        tempEventJsonObject.getString("id"),
                        tempEventJsonObject.getLong("time"),
                        tempEventJsonObject.getString("cgid")
                    )
                }
            events += tempEvent
        }
        logd { responseMessage(events) }
        // All listed events go to deleteEvents in one call. An empty array still makes the call,
        // with an empty list.
        StatsUtils.deleteEvents(context, events)
    }

    private fun responseMessage(events: MutableList<Event>) = "onResponse: $events"
}
