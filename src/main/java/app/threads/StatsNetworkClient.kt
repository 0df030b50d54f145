/*
 * Holds the upload guard flags and the two JSON steps around an upload: building the request body
 * from prefs and stored events, and checking the server's answer. StatsUtils.sendStatsRequest
 * reads both flags and sets isSendingStats before launching.
 */
package app.threads

import android.content.Context
import com.appvestor.android.stats.StatsUtils
import org.json.JSONArray
import org.json.JSONObject

object StatsNetworkClient {
    /**
     * Set while a request is under way, so only one is sent at a time.
     */
    @Volatile
    var isSendingStats: Boolean = false

    /**
     * Cleared when building a request fails; nothing is sent after that.
     */
    @Volatile
    var enabled: Boolean = true

    /**
     * The identifiers kept in the prefs, and the events (JSON texts) under stats.events.
     */
    fun createRequest(context: Context, events: List<String>): JSONObject {
        val prefs = StatsUtils.prefs(context)
        // Each event text is parsed back into a JSONObject, so events nest as objects rather than
        // strings. A null advertising id leaves that key out, because JSONObject.put with null
        // removes the name.
        return JSONObject()
            .put("clid", prefs.clid)
            .put("apid", prefs.apid)
            .put("acid", prefs.acid)
            .put("cgid", prefs.cgid)
            .put("advertising_id", prefs.sharedPreferences.getString("advertising_id", null))
            .put("stats", JSONObject().put("events", JSONArray(events.map { JSONObject(it) })))
    }

    /**
     * A good answer has status "ok". The settings it carries are saved, e.g.
     * stats-request-interval as stats_request_interval.
     */
    fun isStatsResponseValid(context: Context, json: JSONObject): Boolean {
        // Anything other than the exact text ok, including a missing status, counts as a failed
        // answer.
        if (json.optString("status") != "ok") return false
        // A missing settings object still counts as a good answer.
        val settings = json.optJSONObject("settings") ?: return true
        val prefs = StatsUtils.prefs(context)
        for (key in settings.keys()) {
            prefs.saveValue(key, settings.get(key))
        }
        return true
    }
}
