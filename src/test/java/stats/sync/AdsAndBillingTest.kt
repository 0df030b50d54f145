/*
 * Covers ad, revenue, impression and billing tracking: which rows are stored, which counters in
 * shared preferences rise, which analytics events are logged and when uploads happen. Tests that
 * call init(initialised = false) see the library as if its start had not ended, so they only store
 * and count. The one test after a full start counts the server's requests instead.
 */
package stats.sync

import com.google.firebase.analytics.ShadowFirebaseAnalytics
import app.TestHost
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.ads.AdFormat
import com.appvestor.android.stats.ads.AdImpressionProvider
import com.appvestor.android.stats.billing.BillingAction
import com.appvestor.android.stats.billing.BillingProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsAndBillingTest {
    /**
     * The library's raw SharedPreferences, read for its counters by key.
     */
    private val prefs get() = StatsUtils.prefs(TestHost.app).sharedPreferences
    private val server get() = TestHost.server!!

    @Before
    fun start() = TestHost.setUp()

    /**
     * Flattens the events array of every received request into one list of names, in the order the
     * requests arrived.
     */
    private fun sentNames() = server.received.flatMap { request ->
        request.getJSONObject("stats").getJSONArray("events").let { events ->
            (0 until events.length()).map { events.getJSONObject(it).getString("name") }
        }
    }

    /**
     * Params of the only stored row, parsed from its JSON text; single fails if there are no rows
     * or more than one.
     */
    private fun params() = TestHost.events().single().optionalParams!!.let(::JSONObject)

    @Test
    fun adViewsAndClicksAreStoredCountedAndEachIsUploaded() = runBlocking {
        TestHost.init()
        // Once the start has ended, each tracked ad event starts its own upload; waiting after
        // each one leaves exactly one name per request in sentNames.
        AppvestorStats.trackAdViewed("unit-1").join()
        TestHost.awaitRequests(1)
        AppvestorStats.trackAdViewed("unit-1").join()
        TestHost.awaitRequests(2)
        AppvestorStats.trackAdClicked("unit-1").join()
        TestHost.awaitRequests(3)
        assertEquals(listOf("AD_VIEWED", "AD_VIEWED", "AD_CLICKED"), sentNames())
        // Two views and one click were counted.
        assertEquals(2L, prefs.getLong("ad_view_count", 0))
        assertEquals(1L, prefs.getLong("ad_click_count", 0))
    }

    @Test
    fun beforeTheStartEndsAdEventsAreOnlyStoredAndCounted() = runBlocking {
        TestHost.init(initialised = false)
        AppvestorStats.trackAdViewed("unit-1").join()
        AppvestorStats.trackAdClicked("unit-1").join()
        AppvestorStats.trackCustomRevenue("place-1", 1.5, "EUR").join()
        assertEquals(listOf("AD_VIEWED", "AD_CLICKED", "CUSTOM_REVENUE"), TestHost.names())
        // The ad unit is stored under the key adunit.
        assertEquals("unit-1", JSONObject(TestHost.events()[0].optionalParams!!).getString("adunit"))
        val revenue = JSONObject(TestHost.events()[2].optionalParams!!)
        // cpm holds the revenue amount exactly as given, 1.5.
        assertEquals(listOf("place-1", 1.5, "EUR"), listOf(revenue["place_id"], revenue["cpm"], revenue["currency"]))
        assertEquals(1L, prefs.getLong("custom_revenue_occurences", 0))
        // Waits 200 ms to give any upload time to arrive, then checks that none did.
        Thread.sleep(200)
        assertEquals(0, server.received.size)
    }

    /**
     * A fake impression; only isValid differs between the two calls.
     */
    private fun impression(valid: Boolean) = object : AdImpressionProvider {
        override val isValid = valid
        override val adPlatform = "admob"
        override val adSource = "network-1"
        override val adFormat = AdFormat.BANNER
        override val adUnitId = "unit-1"
        override val value = 0.002
        override val precision = "estimated"
        override val currency = "USD"
    }

    @Test
    fun aValidImpressionIsStoredAndReportedAndAnInvalidOneOnlyStored() = runBlocking {
        TestHost.init(initialised = false)
        AppvestorStats.trackAdImpression(impression(true)).join()
        assertEquals("AD_IMPRESSION", TestHost.names().single())
        // The stored row carries nine parameters.
        assertEquals(9, params().length())
        // Destructures the single recorded pair into the event name and its Bundle.
        val (name, bundle) = ShadowFirebaseAnalytics.logged.single()
        assertEquals("ad_impression", name)
        assertEquals(listOf("admob", "BANNER", 0.002), listOf(bundle!!.getString("ad_platform"), bundle.getString("ad_format"), bundle.getDouble("value")))

        // Empties the table so that the next single() sees only the invalid impression's row.
        withContext(Dispatchers.IO) { StatsUtils.deleteEvents(TestHost.app, TestHost.events()) }
        AppvestorStats.trackAdImpression(impression(false)).join()
        // The invalid impression is stored under another key and logs nothing, so the list still
        // has one entry.
        assertEquals("AD_IMPRESSION_ERROR", TestHost.names().single())
        assertEquals(1, ShadowFirebaseAnalytics.logged.size)
    }

    /**
     * A fake billing record; validity and action vary per call.
     */
    private fun billing(valid: Boolean, action: BillingAction) = object : BillingProvider {
        override val isValid = valid
        override val action = action
        override val productId = "premium"
        override val orderId = "GPA.1"
        override val value = 4.99
        override val currency = "EUR"
    }

    @Test
    fun validPurchasesAndSubscriptionsAreReportedAndInvalidOnesNot() = runBlocking {
        TestHost.init(initialised = false)
        AppvestorStats.trackBilling(billing(true, BillingAction.Purchase)).join()
        AppvestorStats.trackBilling(billing(true, BillingAction.Subscription)).join()
        AppvestorStats.trackBilling(billing(false, BillingAction.Purchase)).join()
        // Only the two valid calls are logged, and purchases and subscriptions get different event
        // names.
        assertEquals(listOf("in_app_purchase", "in_app_subscription"), TestHost.logged())
        // The purchase's Bundle is the first one logged.
        val purchase = ShadowFirebaseAnalytics.logged[0].second!!
        assertEquals(listOf("premium", "GPA.1", 4.99, "EUR"), listOf(purchase.getString("product_id"),
            purchase.getString("order_id"), purchase.getDouble("value"), purchase.getString("currency")))
    }

    @Test
    fun aPurchaseUpdateIsStoredWithBillingSdkCountryAndUpdate() = runBlocking {
        TestHost.init(initialised = false)
        // trackPurchaseUpdate takes the raw purchase JSON.
        AppvestorStats.trackPurchaseUpdate(JSONObject().put("orderId", "GPA.2")).join()
        assertEquals("PURCHASE_UPDATE", TestHost.names().single())
        val params = params()
        // The billing SDK version comes from a library constant.
        assertEquals(StatsUtils.BILLING_SDK_VERSION, params.getString("billing-sdk"))
        assertEquals("", params.getString("gp-country"))
        // The update is nested as a JSON object under purchase-update, not flattened into the
        // params.
        assertEquals("GPA.2", params.getJSONObject("purchase-update").getString("orderId"))
    }
}
