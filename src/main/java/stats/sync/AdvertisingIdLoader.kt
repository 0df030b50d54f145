/*
 * Looks up the advertising id info through Google Play services' AdvertisingIdClient, then
 * switches to the main dispatcher to pass it, the context and the callback to advertiserIdFetcher.
 */
package stats.sync

import android.content.Context
import com.appvestor.android.stats.logging.loge
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdvertisingIdLoader(
    private val context: Context,
    private val callback: (String?) -> Unit
) {

    suspend fun load() {
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
                .let { info ->
                    // The advertising id info is handed over on the main thread
                    withContext(Dispatchers.Main) { advertiserIdFetcher(info, context, callback) }
                }
        }
        catch (e: Exception) {
            loge(e){ errorMessageOf(e) }
            // Any exception, including one thrown inside advertiserIdFetcher, ends with the
            // callback getting null.
            callback(null)
        }
    }

    private fun errorMessageOf(e: Exception) = e.message ?: "getAdvertiserId: exception"
}
