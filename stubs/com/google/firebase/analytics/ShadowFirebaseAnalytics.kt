// Stand-in for the analytics service behind FirebaseAnalytics.logEvent: a Robolectric shadow that
// records each event (name and parameters) instead of handing it to the measurement service, so the
// tests and the example can see what was reported. Named in robolectric.properties.
package com.google.firebase.analytics

import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FirebaseAnalytics::class)
class ShadowFirebaseAnalytics {
    /**
     * Every name is kept without name or parameter checks, unlike FirebaseAnalytics, which rejects
     * invalid names.
     */
    @Implementation
    fun logEvent(name: String, bundle: Bundle?) {
        logged += name to bundle
    }

    companion object {
        val logged = CopyOnWriteArrayList<Pair<String, Bundle?>>()
    }
}

