/*
 * Builds the stats request JSON for the given event names, encrypts and compresses it, and posts
 * it over HTTP. The response goes to a StatsResponseHandler that also receives the unencrypted
 * request. Any exception thrown along the way disables StatsNetworkClient and is logged rather
 * than rethrown.
 */
package stats.sync

import android.content.Context
import app.threads.HttpRequestBuilder
import app.threads.StatsNetworkClient
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.logging.logd
import com.appvestor.android.stats.logging.loge
import org.json.JSONObject

internal class StatsRequestGenerator(private val context: Context, private val events: List<String>) {
    suspend fun generate() {
        try {
            val request = StatsNetworkClient.createRequest(context, events)
            logd { requestMessage(request) }
            val encryptedCompressed = StatsUtils.encryptAndCompress(request.toString())
            logd { encryptedRequestMessage(encryptedCompressed) }
            // The uri is set before the headers. The staging flag picks between the two defaults,
            // then a non-empty endpoint property overrides that choice. An empty property becomes
            // null through ifEmpty, so the default stays.
            HttpRequestBuilder().apply {
                // A system debug property switches to the staging endpoint
                uri = if(StatsUtils.getSystemDebugProperty("debug.com.appvestor.android.stats.staging.endpoint"))
                    "https://staging.stats-service.example/stats" else "https://stats-service.example/stats"
                // A server of one's own, e.g. a test server, replaces both when set
                StatsUtils.getSystemProperty("debug.com.appvestor.android.stats.endpoint").ifEmpty { null }?.let { uri = it }
                headers["Content-Encoding"] = "gzip"
                // The version header carries the library version with any -SNAPSHOT suffix
                // removed.
                headers["Appvestor-Stats-Version"] = "stats-apk-2.0.2.319-SNAPSHOT"
                    .replace("-SNAPSHOT", "")
            }.body(encryptedCompressed).send(StatsResponseHandler(context, request))
        } catch (e: Exception) {
            // An exception from building, encrypting or the send call turns enabled off, and
            // nothing in this class turns it back on.
            StatsNetworkClient.enabled = false
            loge(e){ generateErrorMessage(e) }
        }
    }

    private fun requestMessage(request: JSONObject) = "stat request: $request"

    private fun encryptedRequestMessage(encryptedCompressed: String) =
        "stat request: encrypted and compressed = $encryptedCompressed"

    private fun generateErrorMessage(e: Exception) = e.message ?: "generateStatsRequest: exception"
}
