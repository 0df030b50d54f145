/*
 * The contract a host implements to hand one purchase or subscription to trackBilling;
 * BillingAction tells the two kinds apart.
 */
package com.appvestor.android.stats.billing

/**
 * One purchase or subscription as the host's billing side reports it. The host implements it.
 */
interface BillingProvider {
    val isValid: Boolean
    val action: BillingAction
    val productId: String
    val orderId: String
    val value: Double
    val currency: String
}

sealed class BillingAction {
    object Purchase : BillingAction()
    object Subscription : BillingAction()
}
