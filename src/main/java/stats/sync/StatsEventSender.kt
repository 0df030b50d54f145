package stats.sync

import android.content.Context
import app.threads.StatsNetworkClient
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.logging.StatsLogger
import com.appvestor.android.stats.logging.logd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads every stored event as JSON; when there are none, no request is built at all.
 */
suspend fun statsEventSender(context: Context) {

    val eventsString = StatsUtils.getEvents(context).map { it.asJson() }

    // With nothing to send, no response callback will run, so the sending flag is cleared here.
    if(eventsString.isEmpty()){
        StatsNetworkClient.isSendingStats = false
        StatsLogger.isDebugEnabled()
        logd { "generateStatsRequest: Not sending stats as DB is empty" }
        return
    }

    withContext(Dispatchers.IO) {
        StatsRequestGenerator(context, eventsString).generate()
    }
}
