/*
 * The contract a host implements to pass one ad impression into trackAdImpression, with the
 * formats an impression can report.
 */
package com.appvestor.android.stats.ads

/**
 * One ad impression as the host's ad network reports it. The host implements it.
 */
interface AdImpressionProvider {
    val isValid: Boolean
    val adPlatform: String
    val adSource: String
    val adFormat: AdFormat
    val adUnitId: String
    val value: Double
    val precision: String
    val currency: String
}

enum class AdFormat { BANNER, INTERSTITIAL, REWARDED, NATIVE, APP_OPEN }
