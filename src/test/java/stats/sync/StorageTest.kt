/*
 * Tests event and subscription storage after a full start. Single tracked events are stored
 * without being sent, while a batch starts an upload of every stored row. Subscriptions are kept
 * by order id, cancelled records remove their rows, and the DAO's error paths are checked. Every
 * test body runs on Dispatchers.IO, so its database calls may block.
 */
package stats.sync

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import app.TestHost
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.Event
import com.appvestor.android.stats.events.InternalEventKey
import com.appvestor.android.stats.events.SubEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app get() = TestHost.app

    @Before
    fun start() {
        TestHost.setUp()
        TestHost.init()
    }

    @Test
    fun eventsOneByOneAndInABatchAreStoredAndTheBatchIsUploaded() = runBlocking<Unit>(Dispatchers.IO) {
        // Set before tracking, so both rows take this cgid.
        StatsUtils.prefs(app).cgid = "cg-1"
        // The params map becomes JSON text in optionalParams.
        AppvestorStats.trackEvent(InternalEventKey.IAS_PAYWALL_SHOWN, mapOf("screen" to "home")).join()
        AppvestorStats.trackEvent(InternalEventKey.FIRST_APP_OPEN).join()
        val stored = TestHost.events()
        assertEquals(listOf("IAS_PAYWALL_SHOWN", "FIRST_APP_OPEN"), stored.map { it.name.name })
        assertEquals("home", JSONObject(stored[0].optionalParams!!).getString("screen"))
        assertEquals(listOf("cg-1", "cg-1"), stored.map { it.cgid })
        // Even after a full start, these two single events made no request.
        assertEquals(emptyList<Any>(), TestHost.server!!.received)

        val batch = listOf(InternalEventKey.PRODUCTS, InternalEventKey.AV_STATS_CONVERSION, InternalEventKey.FIRST_HOME_SCREEN)
        // trackEvents with three keys and null params; this call does start an upload.
        AppvestorStats.trackEvents(batch.map { it to null }).join()
        TestHost.awaitRequests(1)
        val sent = TestHost.server!!.received[0].getJSONObject("stats").getJSONArray("events")
        // 5 = the 2 rows stored earlier plus the 3 from the batch, because the upload sends every
        // stored row.
        assertEquals(5, sent.length())
        // Rows are deleted after the good answer, which can come after awaitRequests returns,
        // hence the wait.
        TestHost.waitFor("rows deleted") { TestHost.events().isEmpty() }
    }

    @Test
    fun aSubscriptionIsStoredOnceAndReportedWhenItsRenewCountChanges() = runBlocking<Unit>(Dispatchers.IO) {
        AppvestorStats.syncSubscription(SubEvent("GPA.S1", 1)).join()
        // A second sync with the same order id and renew count changes nothing: one row and one
        // sub_renewed event.
        AppvestorStats.syncSubscription(SubEvent("GPA.S1", 1)).join()
        assertEquals(SubEvent("GPA.S1", 1), StatsUtils.getSubEvent(app, "GPA.S1"))
        assertEquals(listOf("sub_renewed"), TestHost.logged())

        // A new renew count replaces the row and reports again.
        AppvestorStats.syncSubscription(SubEvent("GPA.S1", 2)).join()
        assertEquals(SubEvent("GPA.S1", 2), StatsUtils.getSubEvent(app, "GPA.S1"))
        assertEquals(listOf("sub_renewed", "sub_renewed"), TestHost.logged())
    }

    @Test
    fun cancelledRecordsRemoveTheirRowsAndRecordsWithoutOrderIdChangeNothing() = runBlocking<Unit>(Dispatchers.IO) {
        // A purchase update keeps its orderId inside the nested purchase-update object.
        val purchase = JSONObject().put("orderId", "GPA.P1").put("productId", "coins")
        AppvestorStats.trackEvent(InternalEventKey.PURCHASE_UPDATE, mapOf("purchase-update" to purchase)).join()
        // A purchase history row holds orderId at the top level.
        AppvestorStats.trackEvent(InternalEventKey.PURCHASE_HISTORY, mapOf("orderId" to "GPA.P2")).join()
        // A renew count of 0 still stores the subscription.
        AppvestorStats.syncSubscription(SubEvent("GPA.S1", 0)).join()

        // None of these records has an orderId: an empty object, a null and an empty JSON string;
        // nothing matches, so every row stays and nothing is logged.
        AppvestorStats.removeCanceledPurchases(listOf(JSONObject(), null), listOf("{}")).join()
        // Two event rows; the subscription is kept apart and read through getSubEvent.
        assertEquals(2, TestHost.events().size)
        assertEquals(emptyList<String>(), TestHost.logged())

        // The purchase matches GPA.P1 and removes its PURCHASE_UPDATE row, and the string record
        // matches the subscription; the GPA.P2 history row stays.
        AppvestorStats.removeCanceledPurchases(listOf(purchase), listOf("""{"orderId":"GPA.S1"}""")).join()
        assertEquals(listOf("PURCHASE_HISTORY"), TestHost.names())
        assertNull(StatsUtils.getSubEvent(app, "GPA.S1"))
        // Each cancellation logs its own event, the purchase first.
        assertEquals(listOf("iap_cancelled", "sub_cancelled"), TestHost.logged())
    }

    @Test
    fun daoErrorPaths() = runBlocking<Unit>(Dispatchers.IO) {
        // A clashing id aborts the whole batch.
        val event = StatsUtils.makeEvent(InternalEventKey.DAU, null)
        assertThrows(SQLiteConstraintException::class.java) {
            // Both rows use id 7; the error undoes the first insert too, so the table stays empty.
            StatsUtils.insertEvents(app, listOf(Event(7, event.name, "a", 1, "", null), Event(7, event.name, "b", 1, "", null)))
        }
        assertEquals(0, TestHost.events().size)

        // Deleting by an empty id list deletes nothing.
        StatsUtils.insertEvent(app, event)
        // An empty list leaves the single stored row in place.
        StatsUtils.deleteEvents(app, emptyList())
        assertEquals(listOf(event.eventId), TestHost.events().map { it.eventId })

        // A stored name that no key has makes the whole read fail.
        SQLiteDatabase.openDatabase(app.getDatabasePath("appvestor_stats.db").path, null, SQLiteDatabase.OPEN_READWRITE)
            .use { it.execSQL("INSERT INTO event (event_name, event_id, time, cgid) VALUES ('GONE', 'x', 1, '')") }
        // One row with an unknown name fails the whole getEvents call, not just that row.
        assertThrows(IllegalArgumentException::class.java) { StatsUtils.getEvents(app) }
    }
}
