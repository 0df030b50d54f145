/*
 * Sends install-age activity events when the app process comes to the foreground. The time since
 * first install is turned into a day number and then into one of four buckets. Each bucket fires
 * at most once, guarded by a boolean preference named after the event key. Each event is stored
 * through StatsUtils on an IO coroutine and also passed to AppvestorStats.sendFirebaseEvent.
 */
package app.tracking

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.edit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.InternalEventKey
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DauTracker(private val context: Context) : DefaultLifecycleObserver {

    init {
        // Registers on construction, so creating the instance is all that is needed to start
        // tracking process-level resumes.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        val diffMillis = try {
            val installTime = context.applicationContext.packageManager.getPackageInfo(
                context.packageName,
                0
            ).firstInstallTime
            System.currentTimeMillis() - installTime
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // A failed package lookup yields 0, which the positive check below turns into "send
            // nothing".
            0L
        }
        // A zero or negative difference, for example a device clock set before the install time,
        // skips tracking for this resume.
        if (diffMillis > 0) {
            // Days are counted from 1. For example, 36 hours after install gives toDays = 1, so
            // day 2, which falls in APP_DAU_DAY_2_TO_7. Past day 30, no event applies.
            val daysSinceInstall = TimeUnit.MILLISECONDS.toDays(diffMillis).toInt() + 1
            val dauEvent = when (daysSinceInstall) {
                1 -> InternalEventKey.APP_DAU_DAY_1
                in 2..7 -> InternalEventKey.APP_DAU_DAY_2_TO_7
                in 8..14 -> InternalEventKey.APP_DAU_DAY_8_TO_14
                in 15..30 -> InternalEventKey.APP_DAU_DAY_15_TO_30
                else -> null
            }
            val prefs = StatsUtils.prefs(context)
            if (dauEvent != null && prefs.sharedPreferences.getBoolean(dauEvent.name, false).not())
            {
                // The flag is committed before the event is sent, so a later resume in the same
                // bucket finds it set and sends nothing.
                prefs.sharedPreferences.edit(commit = true) { putBoolean(dauEvent.name, true) }

                val statsEvent = StatsUtils.makeEvent(dauEvent, null)
                CoroutineScope(Dispatchers.IO).launch {
                    StatsUtils.insertEvent(context, statsEvent)
                }

                AppvestorStats.sendFirebaseEvent(dauEvent.name)
            }
        }
    }
}
