/*
 * Reads the stored events as JSON and, if there are any, builds and sends a stats request from
 * them on the IO dispatcher.
 */
package stats.sync

import android.content.Context
import app.threads.StatsNetworkClient
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.logging.logd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun statsEventSender(context: Context) {

    val events = StatsUtils.getEvents(context).map { it.asJson() }

    // With nothing to send no response callback will run, so the sending flag is cleared here.
    if(events.isEmpty()){
        StatsNetworkClient.isSendingStats = false
        logd { "generateStatsRequest: Not sending stats as DB is empty" }
        return
    }

    withContext(Dispatchers.IO) {
        StatsRequestGenerator(context, events).generate()
    }
}
