/*
 * Exercises the SDK start against the host's process lifecycle. It covers session, daily-active,
 * day-bucket and permission events on a foreground, session durations on a background, the day
 * bucket for each install age, the required apid and acid, and saving the advertising id before
 * its callback runs. Most events are checked both as stored rows and as analytics events recorded
 * by the shadow.
 */
package app.tracking

import android.Manifest
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import app.TestHost
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.exceptions.InitException
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stats.sync.advertiserIdFetcher

@RunWith(RobolectricTestRunner::class)
class StartAndTrackingTest {
    private val prefs get() = StatsUtils.prefs(TestHost.app)

    @Test
    fun startTracksSessionsDayBucketAndGrantedDeclaredPermissions() {
        TestHost.setUp()
        // Only CAMERA and RECORD_AUDIO are both declared and granted, so only they give events:
        // location is declared but not granted, and contacts are granted but not declared.
        shadowOf(TestHost.app.packageManager).getInternalMutablePackageInfo(TestHost.app.packageName)
            .requestedPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(TestHost.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS)
        TestHost.init()

        TestHost.lifecycleEvent(Lifecycle.Event.ON_RESUME)
        // RECORD_AUDIO is reported as MICROPHONE; names are compared sorted, so the order in which
        // rows are stored does not matter.
        val firstForeground = listOf("APP_SESSION", "APP_DAU", "APP_DAU_DAY_1", "PERMISSION_CAMERA_GRANTED",
            "PERMISSION_MICROPHONE_GRANTED")
        TestHost.waitFor("first foreground") { TestHost.names().sorted() == firstForeground.sorted() }
        // The same five names are logged as analytics events.
        assertEquals(firstForeground.sorted(), TestHost.logged().sorted())

        // The short sleep keeps the measured duration above 0 ms.
        Thread.sleep(5)
        TestHost.lifecycleEvent(Lifecycle.Event.ON_PAUSE)
        TestHost.waitFor("duration") { "APP_SESSION_DURATION" in TestHost.names() }
        val duration = TestHost.events().single { it.name.name == "APP_SESSION_DURATION" }
        assertTrue(JSONObject(duration.optionalParams!!).getLong("duration") > 0)

        // Back within the session timeout, on the same day: nothing new, and no second duration.
        TestHost.lifecycleEvent(Lifecycle.Event.ON_RESUME)
        TestHost.lifecycleEvent(Lifecycle.Event.ON_PAUSE)
        Thread.sleep(200)
        // Still the six rows from before: five start events and one duration.
        assertEquals(6, TestHost.events().size)

        // A session after the timeout is not the first one, so it also reports the first duration.
        prefs.setLastAppSessionTimestamp(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(11))
        TestHost.lifecycleEvent(Lifecycle.Event.ON_RESUME)
        TestHost.lifecycleEvent(Lifecycle.Event.ON_PAUSE)
        // Three new rows, so 6 + 3 = 9 in all.
        TestHost.waitFor("second session") { TestHost.events().size == 9 }
        assertEquals(listOf("APP_SESSION", "APP_SESSION_DURATION", "FIRST_APP_SESSION_DURATION"),
            TestHost.names().drop(6).sorted())
    }

    @Test
    fun dayBucketsFollowTheInstallAgeAndEndAfterDay30() {
        // Each pair holds the install age in days and the expected bucket; the app's day is the
        // age plus one, so 3 days old is day 4, in 2 to 7, and 30 days old is day 31, which has no
        // bucket.
        for ((days, bucket) in listOf(3 to "APP_DAU_DAY_2_TO_7", 10 to "APP_DAU_DAY_8_TO_14",
                29 to "APP_DAU_DAY_15_TO_30", 30 to null)) {
            // The extra second keeps the age just past whole days, so the day count does not fall
            // one short.
            TestHost.setUp(installedAgo = TimeUnit.DAYS.toMillis(days.toLong()) + 1000)
            TestHost.init()
            TestHost.lifecycleEvent(Lifecycle.Event.ON_RESUME)
            Thread.sleep(200)
            // listOfNotNull turns the null for day 31 into an empty list, meaning no bucket event
            // at all.
            assertEquals("day ${days + 1}", listOfNotNull(bucket), TestHost.logged().filter { it.startsWith("APP_DAU_DAY") })
        }
    }

    @Test
    fun startNeedsApidAndAcidFromManifestOrSetter() {
        TestHost.setUp(apid = null)
        // With no apid in the manifest and none set before, init throws.
        val e = assertThrows(InitException::class.java) { AppvestorStats.init(TestHost.app) }
        assertEquals("Please add apid to manifest or call setApid()", e.message)

        // setApid stores the value, so the next init succeeds without the manifest entry.
        AppvestorStats.setApid(TestHost.app, "apid-2")
        TestHost.init()
        assertEquals("apid-2", prefs.apid)
        assertTrue(prefs.clid.startsWith("b1-"))
        // Read twice to show that the id is kept rather than made anew on each read.
        assertEquals(prefs.clid, prefs.clid)
    }

    @Test
    fun advertisingIdIsSavedBeforeTheCallback() {
        // advertiserIdFetcher is called directly with a made-up Info; since the callback reads the
        // preference, a non-null value shows the id was saved before the callback ran.
        TestHost.setUp()
        var handedOn: String? = null
        runBlocking {
            advertiserIdFetcher(AdvertisingIdClient.Info("ad-1", false), TestHost.app) {
                handedOn = prefs.sharedPreferences.getString("advertising_id", null)
            }
        }
        assertEquals("ad-1", handedOn)
    }
}
