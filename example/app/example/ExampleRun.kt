/*
 * Drives ExampleApp end to end under Robolectric. It points the library's endpoint at a local
 * StatsServer through a system property, supplies the apid and acid metadata and a granted
 * permission, and then creates and starts the app by hand. Next it moves the process lifecycle
 * through resume and pause so that a session duration gets stored, and prints the stored events
 * and the logged analytics events. Last, it tracks an ad click and waits until the server has
 * received an upload and the event table is empty. Each wait pumps the main looper, because init's
 * coroutine runs on the main dispatcher.
 */
package app.example

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.testing.WorkManagerTestInitHelper
import app.threads.StatsNetworkClient
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.google.firebase.analytics.ShadowFirebaseAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stats.server.StatsServer
import stats.sync.SdkState

/**
 * Runs ExampleApp under Robolectric against the stand-in stats server and prints what happened:
 * mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // The server's url and its received list are used at both ends of the run, so it is closed
        // only at the very end.
        val server = StatsServer()
        // Set before init so that the upload later in the run can land in server.received.
        ShadowSystemProperties.override("debug.com.appvestor.android.stats.endpoint", server.url)

        // The host's part, done by its manifest and androidx.startup in a real app.
        val packageInfo = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        // Without these two metadata values, init would stop before any tracker or coroutine
        // starts.
        packageInfo.applicationInfo!!.metaData = Bundle().apply {
            putString("com.appvestor.android.apid", "example-apid")
            putString("com.appvestor.android.acid", "example-acid")
        }
        // The permission is both declared in the package info and granted, so any check of its
        // grant state sees it as granted.
        packageInfo.requestedPermissions = arrayOf(Manifest.permission.CAMERA)
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // Any work the library enqueues during host.onCreate needs a WorkManager to go to, so this
        // must run before onCreate.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)

        // Robolectric made its Application before the manifest's part was in place, so the host's
        // Application is made and started here, as the system would.
        val host = ExampleApp()
        // attach gives the new Application its base context; without it, applicationContext inside
        // init would have nothing behind it.
        ReflectionHelpers.callInstanceMethod<Unit>(host, "attach", ClassParameter.from(Context::class.java, context.baseContext))
        host.onCreate()
        // Both parts are needed: INITIALISED is set just before the first upload is launched, so
        // the state alone would not show that upload as finished.
        waitFor { AppvestorStats.sdkState == SdkState.INITIALISED && !StatsNetworkClient.isSendingStats }

        // The cast gives write access to the process lifecycle, so the test can fire the events
        // itself.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // A short gap, so the session between resume and pause lasts more than zero milliseconds.
        Thread.sleep(10)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        // The duration is written asynchronously after the pause, so the run polls for it instead
        // of reading at once.
        waitFor { "APP_SESSION_DURATION" in stored().map { it.name.name } }

        println("Stored:")
        stored().forEach { println("  ${it.name} ${it.optionalParams ?: ""}") }
        println("Reported:")
        ShadowFirebaseAnalytics.logged.forEach { (name, bundle) -> println("  $name ${bundle ?: ""}") }

        AppvestorStats.trackAdClicked("home_banner")
        // Waits for both conditions: a request at the server and an empty table, meaning the
        // upload went through and its events were removed after the answer.
        waitFor { server.received.isNotEmpty() && stored().isEmpty() }
        println("The server received:")
        // Indents every line of the pretty-printed JSON, so multi-line bodies stay under their
        // heading.
        server.received.forEach { println("  ${it.toString(2).replace("\n", "\n  ")}") }
        println("Left after its answer: ${stored()}")
        server.close()
    }

    /**
     * getEvents does blocking database work, so it runs on IO and not on the test's main thread.
     */
    private fun stored() = runBlocking(Dispatchers.IO) { StatsUtils.getEvents(context) }

    /** Runs the main looper (the library's main-thread steps) until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // Gives up after ten seconds, with an IllegalStateException from check.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Running the queued main-looper tasks is what lets the main-dispatched steps advance;
            // the sleep leaves time for the library's IO work in between.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
