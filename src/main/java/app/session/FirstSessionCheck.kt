/*
 * Decides whether the current app session is the first one by pinning the first session's start
 * time in prefs.
 */
package app.session

import android.content.Context
import androidx.core.content.edit
import com.appvestor.android.stats.StatsUtils

internal object FirstSessionCheck {
    /**
     * The first session is the one whose start was current at the first check; its start time is
     * kept.
     */
    fun isFirstSession(context: Context): Boolean {
        val prefs = StatsUtils.prefs(context).sharedPreferences
        val sessionStart = prefs.getLong("last_app_session_timestamp", 0L)
        // Only the very first check writes, synchronously. For example, a start of 1000 is saved;
        // a later session starting at 5000 no longer matches and gives false.
        if (!prefs.contains("first_app_session_timestamp")) {
            prefs.edit(commit = true) { putLong("first_app_session_timestamp", sessionStart) }
        }
        return prefs.getLong("first_app_session_timestamp", 0L) == sessionStart
    }
}
