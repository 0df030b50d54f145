/*
 * Analytics event names for purchases, subscriptions, renewals and cancellations; key holds the
 * text sent.
 */
package com.appvestor.android.stats.firebase

/**
 * Names of the analytics events the library sends besides the internal event names.
 */
enum class FirebaseKey(val key: String) {
    InAppPurchase("in_app_purchase"),
    InAppSubscription("in_app_subscription"),
    SubRenewed("sub_renewed"),
    IapCancelled("iap_cancelled"),
    SubCancelled("sub_cancelled"),
}
