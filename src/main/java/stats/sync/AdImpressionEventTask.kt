package stats.sync

import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.ads.AdImpressionProvider
import com.appvestor.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdImpressionEventTask(private val provider: AdImpressionProvider) {

    suspend fun run() {
        val isValid = provider.isValid
        // Invalid impressions are still recorded, under the error key and with the same fields.
        val key = if (isValid) {
            InternalEventKey.AD_IMPRESSION
        } else {
            InternalEventKey.AD_IMPRESSION_ERROR
        }
        val pair0 = "ad_platform" to provider.adPlatform
        val pair1 = "ad_source" to provider.adSource
        val pair2 = "ad_format" to provider.adFormat.name
        val pair3 = "ad_unit_name" to provider.adUnitId
        val pair4 = "value" to provider.value
        val pair5 = "precision" to provider.precision
        val pair6 = "currency" to provider.currency
        val pair7 = "appvestor_source" to "stats_sdk"
        val pair8 = "appvestor_version" to "2.0.2.319-SNAPSHOT"
        val event = StatsUtils.makeEvent(
            key,
            hashMapOf(pair0, pair1, pair2, pair3, pair4, pair5, pair6, pair7, pair8)
        )
        StatsUtils.insertEvent(AppvestorStats.applicationContext, event)
        // Unlike the other tasks, this step has no sdkState check, and it gets isValid to tell the
        // two cases apart.
        withContext(Dispatchers.Main) { AdImpressionMainTask(isValid, provider) }
    }

}
