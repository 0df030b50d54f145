package stats.sync

import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class PurchaseUpdateEventTask(private val purchaseUpdate: JSONObject) {
    suspend fun run() {
        val key = InternalEventKey.PURCHASE_UPDATE
        val pair = "billing-sdk" to StatsUtils.BILLING_SDK_VERSION
        // A missing country code is sent as an empty string, so gp-country is always present in
        // the event.
        val pair1 = "gp-country" to (StatsUtils.prefs(AppvestorStats.applicationContext).sharedPreferences.getString(
            "user_billing_country_code",
            ""
        ) ?: "")
        val pair2 = "purchase-update" to purchaseUpdate
        val event = StatsUtils.makeEvent(key, mapOf(pair, pair1, pair2))
        StatsUtils.insertEvent(AppvestorStats.applicationContext, event)
        // The event is inserted whatever the state; only the main-thread task waits for
        // initialisation.
        if (AppvestorStats.sdkState == SdkState.INITIALISED) {
            withContext(Dispatchers.Main) { StatsRequestMainTask().run() }
        }
    }
}
