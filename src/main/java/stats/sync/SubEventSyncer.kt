/*
 * Saves a subscription event keyed by its orderId and reports its renewCount to Firebase only when
 * the event is new or its renew count has changed.
 */
package stats.sync

import android.content.Context
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.SubEvent

suspend fun subEventSyncer(context: Context, subEvent: SubEvent) {

    val savedSubEvent = StatsUtils.getSubEvent(context, subEvent.orderId)

    // For a known order, the same renewCount means no update and no Firebase event, so repeated
    // syncs are ignored.
    if (savedSubEvent != null) {
        if (subEvent.renewCount != savedSubEvent.renewCount) {
            StatsUtils.updateSubEvent(context, subEvent.orderId, subEvent.renewCount)
            StatsUtils.sendSubEventToFirebase(subEvent.renewCount)
        }
        return
    }

    // An orderId not yet stored gets a new row and is reported once.
    StatsUtils.insertSubEvent(context, subEvent)
    StatsUtils.sendSubEventToFirebase(subEvent.renewCount)
}
