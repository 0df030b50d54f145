/*
 * Handles a billing event. If the SDK is initialised, it first triggers a stats request. Then, for
 * a valid purchase or subscription, it logs a matching Firebase event with product, order and
 * revenue fields.
 */
package stats.sync

import android.os.Bundle
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.billing.BillingAction
import com.appvestor.android.stats.billing.BillingProvider
import com.appvestor.android.stats.firebase.FirebaseKey

internal class BillingFirebaseEventTask(val provider: BillingProvider) {


    fun run() {
        if (AppvestorStats.sdkState == SdkState.INITIALISED) {
            StatsUtils.sendStatsRequest(AppvestorStats.applicationContext)
        }
        // Send Firebase event from here
        val key = if (!provider.isValid) {
            // An invalid provider maps to null, so no Firebase event is sent.
            null
        } else {
            // Purchase and subscription actions pick separate Firebase keys, and ?.key reads the
            // key only from a non-null choice.
            when (provider.action) {
                is BillingAction.Purchase -> {
                    FirebaseKey.InAppPurchase
                }

                is BillingAction.Subscription -> {
                    FirebaseKey.InAppSubscription
                }
            }
        }?.key
        if (key != null) {
            AppvestorStats.sendFirebaseEvent(key, Bundle().apply {
                putString("product_id", provider.productId)
                putString("order_id", provider.orderId)
                putDouble("value", provider.value)
                putString("currency", provider.currency)
                // Value and currency are sent twice, the second time under the av_ names.
                putDouble("av_revenue", provider.value)
                putString("av_currency", provider.currency)
                putString("appvestor_source", "billing_stats_sdk")
                putString("appvestor_version", "2.0.2.319-SNAPSHOT")
            })
        }
    }
}
