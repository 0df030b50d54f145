/*
 * Schedules a repeating background job that runs ConfigDispatchWorker, always under the same
 * unique work name, so calling it again replaces the current schedule instead of adding a second
 * one. The period is read in hours from the "config_request_interval" preference. In debug mode
 * the period is fixed at 15 minutes. The first run waits one full period. In debug mode it also
 * observes that unique work and logs each time it reaches a finished state.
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
import com.appvestor.android.stats.workers.ConfigDispatchWorker
import java.util.concurrent.TimeUnit

internal object ConfigDispatchScheduler {

    fun scheduleConfigDispatch(context: Context) {
        val workManager = WorkManager.getInstance(context)
        // An unset preference yields 8, so with no stored interval the job repeats every 8 hours.
        val interval = StatsUtils.prefs(context).sharedPreferences
            .getInt("config_request_interval", 8).toLong()
        logd { "Interval that DAU (config-worker) is running is $interval hours" }

        val repeatingWorker = if (StatsLogger.isDebugEnabled()) {
            // 15 minutes is the shortest period WorkManager allows for periodic work, so debug
            // mode runs as often as the platform lets it.
            PeriodicWorkRequest.Builder(ConfigDispatchWorker::class.java, 15, TimeUnit.MINUTES)
                .addTag("quick_config_dispatch_worker")
                .setInitialDelay(15, TimeUnit.MINUTES)
                .build()
        } else {
            PeriodicWorkRequest.Builder(ConfigDispatchWorker::class.java, interval, TimeUnit.HOURS)
                .addTag("quick_config_dispatch_worker")
                .setInitialDelay(interval, TimeUnit.HOURS)
                .build()
        }

        // With UPDATE, a job already enqueued under this name has its request replaced, so a new
        // interval takes effect without cancelling and re-enqueuing.
        workManager.enqueueUniquePeriodicWork(
            "quick_config_dispatch_worker",
            ExistingPeriodicWorkPolicy.UPDATE,
            repeatingWorker
        )

        if (StatsLogger.isDebugEnabled()) {
            // UPDATE keeps the existing work's id, so the work is found by its unique name.
            workManager.getWorkInfosForUniqueWorkLiveData("quick_config_dispatch_worker")
                .observeForever { infos -> infos.forEach(::onWorkStateChanged) }
        }
    }

    /**
     * Logs only finished states (succeeded, failed or cancelled); null, enqueued, running and
     * blocked infos are ignored.
     */
    fun onWorkStateChanged(info: WorkInfo?) {
        if (info != null && info.state.isFinished) {
            logd { "Worker ${info.id} stopped. Reason: ${info.stopReason}" }
        }
    }
}
