/*
 * Asks StatsUtils for the order ids of canceled one-time purchases and canceled subscriptions.
 * Purchases are handled first, then subscriptions. For each non-null id, it deletes the stored
 * event and sends the matching Firebase cancellation event.
 */
package stats.sync

import android.content.Context
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.firebase.FirebaseKey

internal class CanceledPurchaseCleaner(
    private val appContext: Context,
    private val purchases: List<Any?>,
    private val subscriptions: List<Any?>
) {
    suspend fun clean() {
        val (purchaseOrderIds, subscriptionOrderIds) =
            StatsUtils.extractCanceledPurchasesOrderIdSets(appContext, purchases, subscriptions)
        // Null order ids are skipped
        for (orderId in purchaseOrderIds) {
            if (orderId == null) continue
            // Deletion runs before the event is sent, so an exception from deleteIapEvent stops
            // the loop before that id's cancellation is reported.
            StatsUtils.deleteIapEvent(appContext, orderId)
            // One IapCancelled event is sent per non-null id, so three canceled purchase ids give
            // three events.
            AppvestorStats.sendFirebaseEvent(FirebaseKey.IapCancelled.key)
        }
        for (orderId in subscriptionOrderIds) {
            if (orderId == null) continue
            StatsUtils.deleteSubEvent(appContext, orderId)
            AppvestorStats.sendFirebaseEvent(FirebaseKey.SubCancelled.key)
        }
    }
}
