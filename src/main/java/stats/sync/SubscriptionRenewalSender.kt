/*
 * Reports a subscription renewal to Firebase by sending SubRenewed, then also sends the given
 * key's event when a key is provided.
 */
package stats.sync

import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.firebase.FirebaseKey

internal class SubscriptionRenewalSender(private val key: FirebaseKey?) {

    suspend fun send() {
        AppvestorStats.sendFirebaseEvent(FirebaseKey.SubRenewed.key)
        if (key == null) return
        AppvestorStats.sendFirebaseEvent(key.key)
    }
}
