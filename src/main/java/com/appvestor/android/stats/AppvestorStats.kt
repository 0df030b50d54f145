/*
 * The library's public facade. init stores the application context, reads apid and acid, and sets
 * up the session and daily-use trackers. On the main thread it then runs the initializer and
 * schedules the stats and config dispatch, and finally loads the advertising id on IO; the
 * loader's callback marks the state INITIALISED and starts the first upload. Each track call
 * launches one task in a shared IO scope, and most of them build their event through
 * StatsUtils.makeEvent, which reads applicationContext, so init must run first. The on* methods
 * only bump counters kept in prefs.
 */
package com.appvestor.android.stats

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import androidx.core.content.edit
import app.scheduling.ConfigDispatchScheduler
import app.scheduling.StatsDispatchScheduler
import app.tracking.DauTracker
import app.tracking.SessionTracker
import com.appvestor.android.stats.ads.AdImpressionProvider
import com.appvestor.android.stats.billing.BillingProvider
import com.appvestor.android.stats.events.InternalEventKey
import com.appvestor.android.stats.events.SubEvent
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import stats.sync.AdClickedEventTask
import stats.sync.AdImpressionEventTask
import stats.sync.AdViewedEventTask
import stats.sync.AdvertisingIdLoader
import stats.sync.BillingFirebaseEventTask
import stats.sync.CanceledPurchaseCleaner
import stats.sync.PurchaseUpdateEventTask
import stats.sync.SdkState
import stats.sync.customRevenueReporter
import stats.sync.eventBatchInserter
import stats.sync.eventInserter
import stats.sync.sdkInitializer
import stats.sync.subEventSyncer

/**
 * The host's entry point: init once from the Application, then one call per thing to report.
 * The track calls run on IO and return their job.
 */
@SuppressLint("StaticFieldLeak")
object AppvestorStats {
    /**
     * Set only by init. Reading it before init throws UninitializedPropertyAccessException inside
     * every track task and in sendFirebaseEvent.
     */
    lateinit var applicationContext: Context
        private set

    /**
     * Volatile because the advertising id callback writes it while other threads, such as a test
     * polling on the main thread, read it.
     */
    @Volatile
    var sdkState: SdkState = SdkState.NOT_INITIALISED
        internal set

    /**
     * Under a SupervisorJob, one failing task leaves the scope and its other tasks running.
     * Nothing in this object cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Call on the main thread. Throws InitException when apid or acid is missing. Ends
     * INITIALISED, with a stats request, once the advertising id is loaded or has failed.
     */
    fun init(context: Context) {
        // Keeps the application context, not the one passed in, so an Activity given to init is
        // not held by this object.
        applicationContext = context.applicationContext
        val prefs = StatsUtils.prefs(applicationContext)
        // The values are read only for the read's own checks, so a missing value stops init before
        // any tracker starts.
        prefs.apid
        prefs.acid
        SessionTracker(applicationContext)
        DauTracker(applicationContext)
        // Main.immediate starts the block at once when init is already on the main thread, running
        // up to its first suspension instead of posting it.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            sdkInitializer(applicationContext)
            StatsDispatchScheduler.scheduleStatsDispatch(applicationContext)
            ConfigDispatchScheduler.scheduleConfigDispatch(applicationContext)
            withContext(Dispatchers.IO) {
                // This callback is where the state becomes INITIALISED. The first upload is
                // started right after, on the loader's thread.
                AdvertisingIdLoader(applicationContext) {
                    sdkState = SdkState.INITIALISED
                    StatsUtils.sendStatsRequest(applicationContext)
                }.load()
            }
        }
    }

    /**
     * edit without commit = true applies asynchronously, so an immediate read in another process
     * may not see the value yet.
     */
    fun setApid(context: Context, apid: String) =
        StatsUtils.prefs(context).sharedPreferences.edit { putString("apid", apid) }

    fun setAcid(context: Context, acid: String) =
        StatsUtils.prefs(context).sharedPreferences.edit { putString("acid", acid) }

    /**
     * Goes straight to Firebase Analytics; no event is stored in the table.
     */
    fun sendFirebaseEvent(name: String, bundle: Bundle? = null) =
        FirebaseAnalytics.getInstance(applicationContext).logEvent(name, bundle)

    fun onAdViewed() = StatsUtils.prefs(applicationContext).run {
        // The count is read from the raw prefs key and written back through the setter; for
        // example, 4 becomes 5.
        setAdViewCount(sharedPreferences.getLong("ad_view_count", 0L) + 1)
    }

    fun onAdClicked() = StatsUtils.prefs(applicationContext).run {
        setAdClickCount(sharedPreferences.getLong("ad_click_count", 0L) + 1)
    }

    fun onCustomRevenueOccurred(placeId: String, cpm: Double?, currency: String) =
        StatsUtils.prefs(applicationContext).run {
            // Only the occurrence count changes here; nothing is stored in the event table.
            setCustomRevenueOccurrences(sharedPreferences.getLong("custom_revenue_occurences", 0L) + 1)
        }

    /**
     * Returns at once. The event is built inside the task, so its id and time belong to the moment
     * the task runs, not to the call.
     */
    fun trackAdViewed(adUnit: String): Job = scope.launch {
        AdViewedEventTask(StatsUtils.makeEvent(InternalEventKey.AD_VIEWED, mapOf("adunit" to adUnit))).run()
    }

    fun trackAdClicked(adUnit: String): Job = scope.launch {
        AdClickedEventTask(StatsUtils.makeEvent(InternalEventKey.AD_CLICKED, mapOf("adunit" to adUnit))).run()
    }

    fun trackAdImpression(provider: AdImpressionProvider): Job = scope.launch { AdImpressionEventTask(provider).run() }

    fun trackCustomRevenue(placeId: String, cpm: Double?, currency: String): Job = scope.launch {
        // For ExampleApp's call, the params are place_id home_banner, cpm 1.25 and currency USD,
        // and they become the event's optional params as JSON.
        val params = mapOf("place_id" to placeId, "cpm" to cpm, "currency" to currency)
        customRevenueReporter(StatsUtils.makeEvent(InternalEventKey.CUSTOM_REVENUE, params), placeId, cpm, currency)
    }

    fun trackBilling(provider: BillingProvider): Job = scope.launch { BillingFirebaseEventTask(provider).run() }

    fun trackPurchaseUpdate(update: JSONObject): Job = scope.launch { PurchaseUpdateEventTask(update).run() }

    /**
     * Both lists take purchase records as JSONObject or text, the forms
     * extractCanceledPurchasesOrderIdSets reads.
     */
    fun removeCanceledPurchases(purchases: List<Any?>, subscriptions: List<Any?>): Job = scope.launch {
        CanceledPurchaseCleaner(applicationContext, purchases, subscriptions).clean()
    }

    /**
     * The record is handed over as given; the task works with the stored SubEvent for its order id
     * through StatsUtils.
     */
    fun syncSubscription(subEvent: SubEvent): Job = scope.launch { subEventSyncer(applicationContext, subEvent) }

    /**
     * A null params map stores the event with no optional params, and its asJson then has only the
     * fixed fields.
     */
    fun trackEvent(key: InternalEventKey, params: Map<String, Any?>? = null): Job = scope.launch {
        eventInserter(applicationContext, StatsUtils.makeEvent(key, params))
    }

    fun trackEvents(events: List<Pair<InternalEventKey, Map<String, Any?>?>>): Job = scope.launch {
        // Every event is built before the single batch insert, so each gets its own fresh id and a
        // time within the same moment.
        eventBatchInserter(applicationContext, events.map { StatsUtils.makeEvent(it.first, it.second) })
    }
}
