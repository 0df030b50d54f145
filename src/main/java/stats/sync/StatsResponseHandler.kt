/*
 * Handles the result of a stats HTTP request and always clears StatsNetworkClient.isSendingStats
 * at the end, on success and on failure alike. A 2xx reply whose JSON passes isStatsResponseValid
 * starts StatsEventsResponseHandler on an IO coroutine, with the original request and the context.
 * Any other status is reported as a Firebase event carrying its code and message. An empty or
 * unparsable body becomes an empty JSONObject, so the validity check always gets an object.
 */
package stats.sync

import android.content.Context
import android.os.Bundle
import app.threads.HttpResponse
import app.threads.ProviderCallback
import app.threads.ResponseBodyReader
import app.threads.StatsNetworkClient
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.logging.logd
import com.appvestor.android.stats.logging.loge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class StatsResponseHandler(
    private val context: Context,
    private val request: JSONObject,
) : ProviderCallback {

    override fun onSuccess(response: HttpResponse?) {



        // A null response skips all handling and only clears the flag.
        if (response != null) {
            val responseString = ResponseBodyReader.readBody(response.body)

            val jsonResponse =
                if (responseString.isEmpty()) {
                    JSONObject()
                } else {
                    // A body that is not JSON, such as an error page, parses as an empty answer.
                    try {
                        JSONObject(responseString)
                    } catch (e: JSONException) {
                        JSONObject()
                    }
                }

            logd { "stat response : res=" + jsonResponse }

            // For example, 204 takes this branch, while 302 or 500 is reported as an HTTP failure.
            if (response.code in 200..299) {
                if (StatsNetworkClient.isStatsResponseValid(context, jsonResponse)) {

                    // This coroutine runs on its own scope and is not awaited, so the flag below
                    // may be cleared before it finishes.
                    CoroutineScope(Dispatchers.IO).launch {
                        StatsEventsResponseHandler(request, context).handle()
                    }
                } else {
                    logd { "Server JSON response not successful" }
                }

            } else {
                AppvestorStats.sendFirebaseEvent(
                    "event_http_failure",
                    Bundle().apply {
                        putInt("code", response.code)
                        putString("message", response.message)
                    },
                )
            }
        }
        // Clearing the flag lets the next send start.
        StatsNetworkClient.isSendingStats = false
    }

    override fun onFailure(exception: Exception?) {
        // A null exception is not logged, but the flag is still cleared.
        exception?.let {
            loge(it) { it.message ?: "generateStatsRequest onFailure: exception" }

        }
        StatsNetworkClient.isSendingStats = false
    }
}
