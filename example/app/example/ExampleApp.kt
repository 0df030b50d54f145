/*
 * A minimal host Application whose onCreate starts the library and then queues two tracked events.
 */
package app.example

import android.app.Application
import com.appvestor.android.stats.AppvestorStats

/**
 * A host app: it starts the library once and reports an ad view and some custom revenue.
 */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // init has to come first, because the track calls read applicationContext and only init
        // sets it.
        AppvestorStats.init(this)
        AppvestorStats.trackAdViewed("home_banner")
        AppvestorStats.trackCustomRevenue("home_banner", 1.25, "USD")
    }
}
