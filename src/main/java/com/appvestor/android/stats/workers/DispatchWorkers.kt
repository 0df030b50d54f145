/*
 * Two WorkManager workers that each start an upload of the stored events and suspend on its job
 * before reporting success, so the work is only finished once the upload ends. The config worker
 * first stores a DAU event and saves the current time as the latest DAU timestamp, so that event
 * goes out in the same upload.
 */
package com.appvestor.android.stats.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.InternalEventKey

/**
 * Uploads the stored events and waits for the upload.
 */
class StatsDispatchWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // sendStatsRequest can return null, as when the client has been turned off; the safe call
        // then skips the wait and the work still succeeds.
        StatsUtils.sendStatsRequest(applicationContext)?.join()
        return Result.success()
    }
}

/**
 * Records a DAU event and its time, then uploads.
 */
class ConfigDispatchWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Stored before the upload starts, so the new DAU row is among the rows sent.
        StatsUtils.insertEvent(applicationContext, StatsUtils.makeEvent(InternalEventKey.DAU, null))
        StatsUtils.prefs(applicationContext).setLatestDauTimestamp(System.currentTimeMillis())
        StatsUtils.sendStatsRequest(applicationContext)?.join()
        return Result.success()
    }
}
