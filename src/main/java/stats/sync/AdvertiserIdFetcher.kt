/*
 * Saves the advertising ID from the given AdvertisingIdClient.Info into stats preferences, passes
 * it to the callback, then logs it.
 */
package stats.sync

import android.content.Context
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.logging.logd
import com.google.android.gms.ads.identifier.AdvertisingIdClient

suspend fun advertiserIdFetcher(
    advertisingIdInfo: AdvertisingIdClient.Info,
    context: Context,
    callback: (adId: String) -> Unit
) {

    val advId = advertisingIdInfo.id

    StatsUtils.prefs(context).setAdvertisingId(advId)

    // The callback runs only after the ID is stored in preferences.
    callback(advId)

    logd { "requestAdvertiserId: saved advid is $advId" }

}
