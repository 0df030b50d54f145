/*
 * Records an ad click by storing the event first, then reporting the click to AppvestorStats.
 */
package stats.sync

import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdClickedEventTask(private val event: Event) {

    suspend fun run() {
        StatsUtils.insertEvent(AppvestorStats.applicationContext, event)
        AppvestorStats.onAdClicked()
        // A stats request runs on the main dispatcher only once the SDK is INITIALISED.
        if (AppvestorStats.sdkState == SdkState.INITIALISED) {
            withContext(Dispatchers.Main) { StatsRequestMainTask().run() }
        }
    }
}
