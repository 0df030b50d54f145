/*
 * Stores an ad-viewed event and reports the view to AppvestorStats. Once the SDK is initialised,
 * it calls statsRequestSender on the main dispatcher.
 */
package stats.sync

import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdViewedEventTask(private val event: Event) {
    suspend fun run() {
        StatsUtils.insertEvent(AppvestorStats.applicationContext, event)
        AppvestorStats.onAdViewed()
        // Before initialisation the event is only stored.
        if (AppvestorStats.sdkState == SdkState.INITIALISED) {
            withContext(Dispatchers.Main) { statsRequestSender() }
        }
    }
}
