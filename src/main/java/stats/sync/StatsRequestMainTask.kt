/*
 * Starts an upload of the stored events each time run is called, without waiting on the returned
 * job.
 */
package stats.sync

import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils

internal class StatsRequestMainTask {
    fun run() {
        // Sends on every call; unlike the event tasks, sdkState is not checked here.
        StatsUtils.sendStatsRequest(AppvestorStats.applicationContext)
    }
}
