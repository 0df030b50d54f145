/*
 * Tests the upload path against the local server. The body carries the client ids and all stored
 * rows, a good answer deletes the rows and stores the returned settings, and failures keep the
 * rows and log the HTTP error. Also covered: an empty table sends nothing, an exception while
 * building turns the client off, and a system property picks the staging endpoint. Every test
 * starts with three stored rows: DAU, AD_VIEWED and PRODUCTS.
 */
package stats.sync

import androidx.core.content.edit
import com.google.firebase.analytics.ShadowFirebaseAnalytics
import app.TestHost
import app.threads.StatsNetworkClient
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val app get() = TestHost.app
    private val server get() = TestHost.server!!

    @Before
    fun start() {
        TestHost.setUp()
        TestHost.init()
        runBlocking(Dispatchers.IO) {
            // Each row gets the same params map.
            listOf(InternalEventKey.DAU, InternalEventKey.AD_VIEWED, InternalEventKey.PRODUCTS)
                .forEach { StatsUtils.insertEvent(app, StatsUtils.makeEvent(it, mapOf("adunit" to "u1"))) }
        }
    }

    /**
     * Starts an upload and waits on its job; a null job returns at once.
     */
    private fun upload() = runBlocking { StatsUtils.sendStatsRequest(app)?.join() }

    @Test
    fun storedEventsAreSentWithTheIdentifiersAndDeletedAfterAGoodAnswer() {
        server.settings = mapOf("stats-request-interval" to 4, "cgid" to "cg-9")
        upload()
        TestHost.awaitRequests(1)
        val request = server.received[0]
        val prefs = StatsUtils.prefs(app)
        // The request's top level carries the client id and the manifest's apid and acid.
        assertEquals(listOf(prefs.clid, "apid-1", "acid-1"), listOf("clid", "apid", "acid").map(request::getString))
        val events = request.getJSONObject("stats").getJSONArray("events")
        assertEquals(listOf("DAU", "AD_VIEWED", "PRODUCTS"), (0 until 3).map { events.getJSONObject(it).getString("name") })
        TestHost.waitFor("rows deleted") { TestHost.events().isEmpty() }
        // 8 is only the read default, so 4 shows that the answer's interval was saved.
        assertEquals(4, prefs.sharedPreferences.getInt("stats_request_interval", 8))
        // The cgid from the answer replaces the stored one.
        assertEquals("cg-9", prefs.cgid)
    }

    @Test
    fun aFailedOrInvalidAnswerKeepsTheRows() {
        // An HTTP error status is reported as an analytics event with its code and reason phrase.
        server.errorStatus = 500
        upload()
        TestHost.awaitRequests(1)
        val failure = ShadowFirebaseAnalytics.logged.single()
        assertEquals("event_http_failure", failure.first)
        assertEquals(500, failure.second!!.getInt("code"))
        assertEquals("Internal Server Error", failure.second!!.getString("message"))

        server.errorStatus = null
        // A 200 answer whose status is not ok is also treated as a failure.
        server.status = "error"
        upload()
        TestHost.awaitRequests(2)
        // Deletion would follow the answer, so a short wait gives it time; all three rows must
        // still be there.
        Thread.sleep(200)
        assertEquals(3, TestHost.events().size)
    }

    @Test
    fun anEmptyTableSendsNothing() {
        runBlocking(Dispatchers.IO) { StatsUtils.deleteEvents(app, StatsUtils.getEvents(app)) }
        upload()
        // With no rows, no request is made and the sending flag is not left on.
        assertEquals(0, server.received.size)
        assertFalse(StatsNetworkClient.isSendingStats)
    }

    @Test
    fun anExceptionWhileBuildingTurnsTheClientOff() {
        TestHost.setUp(apid = null)
        // Removing apid from both the manifest and the stored preferences makes building the
        // request throw.
        StatsUtils.prefs(app).sharedPreferences.edit(commit = true) { remove("apid") }
        upload()
        // The client turns itself off, and from then on sendStatsRequest returns null and sends
        // nothing.
        assertFalse(StatsNetworkClient.enabled)
        assertNull(StatsUtils.sendStatsRequest(app))
        assertEquals(0, server.received.size)
    }

    @Test
    fun theStagingPropertySwitchesTheEndpoint() {
        // Clearing the test endpoint lets the staging property decide the host.
        ShadowSystemProperties.override("debug.com.appvestor.android.stats.endpoint", "")
        ShadowSystemProperties.override("debug.com.appvestor.android.stats.staging.endpoint", "true")
        upload()
        // The staging host cannot be reached from here; the failure names it.
        TestHost.waitFor("staging failure") {
            ShadowLog.getLogsForTag("AppvestorStats").any { it.msg == "staging.stats-service.example" }
        }
    }
}
