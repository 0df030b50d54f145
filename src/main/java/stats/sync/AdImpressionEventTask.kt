/*
 * Turns an ad impression from a provider into a stored stats event, then hands the validity flag
 * and the provider to a main-thread task.
 */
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
        // An invalid provider is still recorded, but under the error key, which keeps it apart
        // from valid impressions.
        val key = if (isValid) {
            InternalEventKey.AD_IMPRESSION
        } else {
            InternalEventKey.AD_IMPRESSION_ERROR
        }
        // The parameter map carries the provider's raw fields, uses the enum name for ad_format,
        // and adds two fixed entries that tag the event's source.
        val event = StatsUtils.makeEvent(
            key,
            hashMapOf(
                "ad_platform" to provider.adPlatform,
                "ad_source" to provider.adSource,
                "ad_format" to provider.adFormat.name,
                "ad_unit_name" to provider.adUnitId,
                "value" to provider.value,
                "precision" to provider.precision,
                "currency" to provider.currency,
                "appvestor_source" to "stats_sdk",
                "appvestor_version" to "2.0.2.319-SNAPSHOT"
            )
        )
        StatsUtils.insertEvent(AppvestorStats.applicationContext, event)
        // This is reached only after insertEvent has returned.
        withContext(Dispatchers.Main) { AdImpressionMainTask(isValid, provider) }
    }

}
