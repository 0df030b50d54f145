// Stand-in for the resource class an Android build generates for Google Play services; the
// analytics library reads this one string id. Test scope only.
package com.google.android.gms.common

object R {
    object string {
        /**
         * The id points at the platform's OK string, unlike Play services, whose generated class
         * points at its own message resource.
         */
        @JvmField
        var common_google_play_services_unknown_issue = android.R.string.ok
    }
}
