/*
 * Stores a list of events in one insert call, then runs StatsRequestMainTask on the main
 * dispatcher.
 */
package stats.sync

import android.content.Context
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun eventBatchInserter(context: Context, eventsSet: List<Event>) {

    StatsUtils.insertEvents(context, eventsSet)


    // The task starts only after the whole batch has been inserted.
    withContext(Dispatchers.Main) {
        StatsRequestMainTask().run()
    }
}
