/*
 * Tracks app sessions and daily activity from process-wide foreground and background transitions.
 * On resume, a gap of more than 10 minutes since the stored session start begins a new session.
 * Starting a session sets a "session started" flag, records the start time and sends APP_SESSION.
 * On the next pause the flag is cleared and the elapsed time since that start is sent as the
 * session duration. A separate UTC date preference makes APP_DAU fire once per calendar day. All
 * sending goes through the companion's sendEvent.
 */
package app.tracking

import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.currency.BundleConverter
import app.session.FirstSessionCheck
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.InternalEventKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SessionTracker(private val context: Context) : DefaultLifecycleObserver {

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onPause(owner: LifecycleOwner) {
        val prefs = StatsUtils.prefs(context)
        // Only the first pause after a session starts reports a duration, because the flag is
        // cleared right away. For example, resume at 0 min starts a session, pause at 3 min
        // reports 180000 ms, resume at 5 min is within 10 min of the start so no new session
        // begins, and pause at 8 min reports nothing.
        if (prefs.sharedPreferences.getBoolean("key_new_app_session_started", false)) {
            prefs.sharedPreferences.edit(commit = true) { putBoolean("key_new_app_session_started", false) }
            val duration =
                System.currentTimeMillis() - prefs.sharedPreferences.getLong("last_app_session_timestamp", 0L)
            prefs.setLastAppSessionDuration(duration)
            sendEvent(context, InternalEventKey.APP_SESSION_DURATION, mapOf("duration" to duration))
            //send the event only if its not the first session of app
            if (!prefs.sharedPreferences.getBoolean("FIRST_APP_SESSION_DURATION", false) &&
                !FirstSessionCheck.isFirstSession(context))
            {
                // The flag is committed before sending, so this event goes out at most once: on
                // the first duration report where FirstSessionCheck.isFirstSession returns false.
                prefs.sharedPreferences.edit(commit = true) { putBoolean("FIRST_APP_SESSION_DURATION", true) }
                sendEvent(context, InternalEventKey.FIRST_APP_SESSION_DURATION, mapOf("duration" to duration))
            }
        }
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        val now = System.currentTimeMillis()
        val prefs = StatsUtils.prefs(context)
        // The timeout is measured from the stored session start, not from the last pause. A
        // missing timestamp reads as 0, so the first resume always starts a session.
        if (now - prefs.sharedPreferences.getLong("last_app_session_timestamp", 0L) > sessionTimeoutMillis) {
            prefs.sharedPreferences.edit(commit = true) { putBoolean("key_new_app_session_started", true) }
            prefs.setLastAppSessionTimestamp(now)
            sendEvent(context, InternalEventKey.APP_SESSION)
        }

        val lastDauDate = prefs.sharedPreferences.getString("last_app_dau_date", null)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }

        val todayDate = dateFormat.format(Date())
        // A null stored date never matches today's date, so the first resume sends APP_DAU.
        if (lastDauDate != todayDate) {
            prefs.setLastAppDauDate(todayDate)
            sendEvent(context, InternalEventKey.APP_DAU)
        }

    }

    private companion object {
        /**
         * 10 minutes, which is 600000 ms.
         */
        val sessionTimeoutMillis = TimeUnit.MINUTES.toMillis(10)

        /**
         * The map is optional. Without it, the event is built with null extras and no Bundle is
         * passed to sendFirebaseEvent.
         */
        fun sendEvent(context: Context, key: InternalEventKey, map: Map<String, Any>? = null) {

            val event = StatsUtils.makeEvent(key, map)

            // A new scope is created on each call and not cancelled anywhere here, so the insert
            // runs independently of any lifecycle.
            CoroutineScope(Dispatchers.IO).launch {
                StatsUtils.insertEvent(context, event)
            }

            AppvestorStats.sendFirebaseEvent(key.name, map?.let { BundleConverter.toBundle(it) })
        }
    }
}
