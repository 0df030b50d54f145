/*
 * Shared by all test classes to act as the host app and read back what the library did. setUp
 * resets process-wide state, which outlives a single test: the manifest meta-data, the install
 * time, the server, WorkManager, the lifecycle observers, the network client flags, the logged
 * analytics events and the SDK state. It must run before init or any other member. init,
 * awaitRequests and waitFor poll the library's own threads with a 10-second limit, and events,
 * names and logged read back the stored rows and the reported analytics events.
 */
package app

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.threads.StatsNetworkClient
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.Event
import com.google.firebase.analytics.ShadowFirebaseAnalytics
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.setMain
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import stats.server.StatsServer
import stats.sync.SdkState

/** Does the host app's part under Robolectric, and reads back what the library did. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The stand-in stats server that the library is pointed at. */
    var server: StatsServer? = null

    /**
     * The process owner lives as long as the JVM, so every test shares this registry; the cast
     * assumes it is a LifecycleRegistry.
     */
    private val lifecycle get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    /**
     * Manifest meta-data, WorkManager, the main dispatcher, and a process lifecycle without the
     * observers of earlier tests (it outlives them).
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun setUp(
        apid: String? = "apid-1",
        acid: String? = "acid-1",
        installedAgo: Long = TimeUnit.HOURS.toMillis(1),
    ) {
        // With an unconfined dispatcher, coroutines started on Dispatchers.Main run at once on the
        // calling thread until they first suspend.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // For example, installedAgo of 3 days plus 1000 ms makes the app just over 3 days old when
        // setUp runs.
        packageInfo.firstInstallTime = System.currentTimeMillis() - installedAgo
        packageInfo.applicationInfo!!.metaData = Bundle().apply {
            putString("com.appvestor.android.apid", apid)
            putString("com.appvestor.android.acid", acid)
        }
        // The previous test's server is closed to free its port; the new one listens on a fresh
        // port, and its URL becomes the endpoint system property.
        server?.close()
        server = StatsServer()
        ShadowSystemProperties.override("debug.com.appvestor.android.stats.endpoint", server!!.url)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // Set back to CREATED before the old observers are removed, so every test starts from the
        // same state whatever the last one left.
        lifecycle.currentState = Lifecycle.State.CREATED
        // observerMap is private and read by reflection; its entries' keys are the registered
        // observers.
        val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap")
            .apply { isAccessible = true }.get(lifecycle) as Iterable<*>
        // map copies the keys into a list first, so removeObserver does not change the map while
        // it is being walked.
        observers.map { (it as Map.Entry<*, *>).key as LifecycleObserver }.forEach(lifecycle::removeObserver)
        // Both flags are static and outlive a test; UploadTest turns enabled off.
        StatsNetworkClient.isSendingStats = false
        StatsNetworkClient.enabled = true
        ShadowFirebaseAnalytics.logged.clear()
        AppvestorStats.sdkState = SdkState.NOT_INITIALISED
    }

    /**
     * Starts the library as the host's Application does, and waits for the start to end (with its
     * first upload). Tests of what happens before that set [initialised] false.
     */
    fun init(initialised: Boolean = true) {
        // The start always runs in full; initialised = false only sets sdkState back afterwards,
        // so the library acts as if the start had not ended.
        AppvestorStats.init(app)
        // Also waits for the start's first upload to end, so that request is not mixed up with the
        // requests a test makes itself.
        waitFor("start") { AppvestorStats.sdkState == SdkState.INITIALISED && !StatsNetworkClient.isSendingStats }
        if (!initialised) AppvestorStats.sdkState = SdkState.NOT_INITIALISED
    }

    /** Waits until the stand-in server has received [count] requests and the last one is answered. */
    fun awaitRequests(count: Int) =
        waitFor("$count requests") { server!!.received.size == count && !StatsNetworkClient.isSendingStats }

    fun lifecycleEvent(event: Lifecycle.Event) = lifecycle.handleLifecycleEvent(event)

    /**
     * Runs the read on Dispatchers.IO and blocks the caller until it returns.
     */
    fun events(): List<Event> = runBlocking(Dispatchers.IO) { StatsUtils.getEvents(app) }

    /**
     * The name of each stored row's key, such as AD_VIEWED, in stored order.
     */
    fun names(): List<String> = events().map { it.name.name }

    fun logged(): List<String> = ShadowFirebaseAnalytics.logged.map { it.first }

    /** Waits for work the library runs on its own threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Polls every 20 ms and fails the test after 10 seconds; a condition that is already true
        // returns without sleeping.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
