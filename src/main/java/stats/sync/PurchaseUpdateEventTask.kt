/*
 * Wraps a purchase-update JSON object in a PURCHASE_UPDATE event, along with the billing SDK
 * version and the stored billing country. It stores the event and, once the SDK is initialised,
 * starts a stats request on the main dispatcher.
 */
package stats.sync

import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class PurchaseUpdateEventTask(private val purchaseUpdate: JSONObject) {
    suspend fun run() {
        // A missing preference and a null stored value both become an empty country code, so the
        // map value is never null.
        val countryCode = StatsUtils.prefs(AppvestorStats.applicationContext).sharedPreferences.getString(
            "user_billing_country_code",
            ""
        ) ?: ""
        val event = StatsUtils.makeEvent(
            InternalEventKey.PURCHASE_UPDATE,
            mapOf(
                "billing-sdk" to StatsUtils.BILLING_SDK_VERSION,
                "gp-country" to countryCode,
                "purchase-update" to purchaseUpdate
            )
        )
        StatsUtils.insertEvent(AppvestorStats.applicationContext, event)
        if (AppvestorStats.sdkState == SdkState.INITIALISED) {
            withContext(Dispatchers.Main) { StatsRequestMainTask().run() }
        }
    }
}
