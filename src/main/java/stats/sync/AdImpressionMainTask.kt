/*
 * All of AdImpressionMainTask's work runs in its constructor: creating the object is the call, and
 * the instance keeps no state afterwards.
 */
package stats.sync

import android.os.Bundle
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.ads.AdImpressionProvider

/**
 * Runs on creation: the stats request once initialised, and for a valid impression the
 * ad_impression analytics event.
 */
internal class AdImpressionMainTask(isValid: Boolean, provider: AdImpressionProvider) {
    init {
        // While the start is still running, no upload is started here; the impression only stays
        // stored until a later upload.
        if (AppvestorStats.sdkState == SdkState.INITIALISED) {
            StatsUtils.sendStatsRequest(AppvestorStats.applicationContext)
        }
        // An invalid impression logs no analytics event at all.
        if (isValid) {
            AppvestorStats.sendFirebaseEvent("ad_impression", Bundle().apply {
                putString("ad_platform", provider.adPlatform)
                putString("ad_source", provider.adSource)
                // The enum constant's name, such as BANNER, is sent as text.
                putString("ad_format", provider.adFormat.name)
                putString("ad_unit_name", provider.adUnitId)
                putDouble("value", provider.value)
                putString("precision", provider.precision)
                putString("currency", provider.currency)
            })
        }
    }
}
