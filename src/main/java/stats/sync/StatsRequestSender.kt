/*
 * Requests a stats send through StatsUtils, using the application context held by AppvestorStats.
 */
package stats.sync

import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils

suspend fun statsRequestSender() {


    StatsUtils.sendStatsRequest(context = AppvestorStats.applicationContext)
}
