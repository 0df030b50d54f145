/*
 * Checks that the SDK start enqueues both periodic dispatch workers under unique names, and that
 * they upload once WorkManager's test driver marks them due. It also checks that the repeat
 * intervals follow the server's settings and fall to 15 minutes when debug logging is on.
 */
package app.scheduling

import android.util.Log
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.TestHost
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.InternalEventKey
import com.appvestor.android.stats.logging.StatsLogger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DispatchWorkersTest {
    /**
     * Unique work names; each also appears as a tag on its own work.
     */
    private val stats = "quick_stats_dispatch_worker"
    private val config = "quick_config_dispatch_worker"

    @Before
    fun start() = TestHost.setUp()

    private fun work(name: String): WorkInfo =
        WorkManager.getInstance(TestHost.app).getWorkInfosForUniqueWork(name).get().single()

    /**
     * Repeat interval in whole hours, truncated: 90 minutes would read as 1.
     */
    private fun repeatHours(name: String) = TimeUnit.MILLISECONDS.toHours(work(name).periodicityInfo!!.repeatIntervalMillis)

    /** The first run waits for the initial delay too. */
    private fun runWhenDue(name: String) {
        // Both delays are marked met for the same work id, so a periodic work runs at once even in
        // its first period.
        WorkManagerTestInitHelper.getTestDriver(TestHost.app)!!.apply {
            setInitialDelayMet(work(name).id)
            setPeriodDelayMet(work(name).id)
        }
    }

    @Test
    fun startSchedulesBothWorkersEvery8HoursAndWhenDueTheyUpload() = runBlocking {
        TestHost.init()
        for (name in listOf(stats, config)) {
            assertEquals(WorkInfo.State.ENQUEUED, work(name).state)
            assertTrue(name in work(name).tags)
            assertEquals(8L, repeatHours(name))
        }

        // One stored row gives the stats worker something to send; the wait needs both a request
        // at the server and an empty table.
        AppvestorStats.trackEvent(InternalEventKey.FIRST_APP_OPEN).join()
        runWhenDue(stats)
        TestHost.waitFor("uploaded and deleted") { TestHost.server!!.received.isNotEmpty() && TestHost.events().isEmpty() }

        // The test driver may run a periodic work again once it is due, so requests are not counted.
        val before = TestHost.server!!.received.size
        runWhenDue(config)
        TestHost.waitFor("DAU uploaded") {
            TestHost.server!!.received.drop(before).any {
                // The first upload emptied the table, so DAU is the first event of the config
                // worker's request.
                it.getJSONObject("stats").getJSONArray("events").getJSONObject(0).getString("name") == "DAU"
            }
        }
        // 0 is the default for a missing key, so any positive value shows that the worker saved a
        // time.
        assertTrue(StatsUtils.prefs(TestHost.app).sharedPreferences.getLong("latest_dau_timestamp", 0) > 0)
    }

    @Test
    fun intervalsComeFromTheServerAndDebugLoggingRepeatsEvery15Minutes() = runBlocking {
        // The intervals come back in the answer to an upload and are stored; scheduling reads them
        // at the next init, hence the second init call.
        TestHost.server!!.settings = mapOf("stats-request-interval" to 4, "config-request-interval" to 6)
        TestHost.init()
        AppvestorStats.trackEvent(InternalEventKey.FIRST_APP_OPEN).join()
        StatsUtils.sendStatsRequest(TestHost.app)
        TestHost.awaitRequests(1)
        TestHost.init()
        assertEquals(listOf(4L, 6L), listOf(repeatHours(stats), repeatHours(config)))

        // Making the logger's tag loggable at DEBUG gives the stats worker a 15-minute period at
        // the next init.
        ShadowLog.setLoggable(StatsLogger.TAG, Log.DEBUG)
        TestHost.init()
        assertEquals(15L, TimeUnit.MILLISECONDS.toMinutes(work(stats).periodicityInfo!!.repeatIntervalMillis))
    }
}
