/*
 * Stores one event in the stats store without starting any upload.
 */
package stats.sync

import android.content.Context
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.Event

suspend fun eventInserter(context: Context, event: Event) {

    StatsUtils.insertEvent(context, event)
}
