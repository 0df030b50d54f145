/*
 * Schedules a repeating background job that runs StatsDispatchWorker under one unique work name,
 * so repeated calls replace the existing schedule rather than stacking copies. The period is read
 * in hours from the "stats_request_interval" preference. In debug mode the period is fixed at 15
 * minutes. The initial delay equals the period, so nothing runs right after scheduling. In debug
 * mode the unique work is also observed, and any run that reaches a finished state is logged.
 */
package app.scheduling

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.logging.StatsLogger
import com.appvestor.android.stats.logging.logd
import com.appvestor.android.stats.workers.StatsDispatchWorker
import java.util.concurrent.TimeUnit

internal object StatsDispatchScheduler {

    fun scheduleStatsDispatch(context: Context) {
        val workManager = WorkManager.getInstance(context)
        // A missing preference falls back to 8, giving an 8-hour period.
        val interval = StatsUtils.prefs(context).sharedPreferences
            .getInt("stats_request_interval", 8).toLong()
        logd { "Interval that Stats set to $interval hours" }

        val repeatingWorker = if (StatsLogger.isDebugEnabled()) {
            // 15 minutes is WorkManager's minimum period for periodic work.
            PeriodicWorkRequest.Builder(StatsDispatchWorker::class.java, 15, TimeUnit.MINUTES)
                .addTag("quick_stats_dispatch_worker")
                .setInitialDelay(15, TimeUnit.MINUTES)
                .build()
        } else {
            PeriodicWorkRequest.Builder(StatsDispatchWorker::class.java, interval, TimeUnit.HOURS)
                .addTag("quick_stats_dispatch_worker")
                .setInitialDelay(interval, TimeUnit.HOURS)
                .build()
        }

        // UPDATE swaps the request of an already enqueued job with this name, so an interval
        // change is applied in place.
        workManager.enqueueUniquePeriodicWork(
            "quick_stats_dispatch_worker",
            ExistingPeriodicWorkPolicy.UPDATE,
            repeatingWorker
        )

        if (StatsLogger.isDebugEnabled()) {
            // UPDATE keeps the existing work's id, so the work is found by its unique name.
            workManager.getWorkInfosForUniqueWorkLiveData("quick_stats_dispatch_worker")
                .observeForever { infos -> infos.forEach(::onWorkStateChanged) }
        }
    }

    /**
     * Only terminal states (succeeded, failed, cancelled) are logged; null or still-pending infos
     * are skipped.
     */
    fun onWorkStateChanged(info: WorkInfo?) {
        if (info != null && info.state.isFinished) {
            logd { "Worker ${info.id} stopped. Reason: ${info.stopReason}" }
        }
    }
}
