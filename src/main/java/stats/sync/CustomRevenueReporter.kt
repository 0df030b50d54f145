/*
 * Records a custom revenue event: the event is stored first, then AppvestorStats is told the
 * placement, CPM and currency, and a stats upload is requested only once the SDK state is
 * INITIALISED.
 */
package stats.sync

import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun customRevenueReporter(
    event: Event,
    placeId: String,
    cpm: Double?,
    currency: String
) {

    val context = AppvestorStats.applicationContext
    StatsUtils.insertEvent(context, event)

    AppvestorStats.onCustomRevenueOccurred(placeId, cpm, currency)

    // Before initialisation the event is only stored and no send is attempted here.
    if (AppvestorStats.sdkState == SdkState.INITIALISED) {
        withContext(Dispatchers.Main) {
            statsRequestSender()
        }
    }
}
