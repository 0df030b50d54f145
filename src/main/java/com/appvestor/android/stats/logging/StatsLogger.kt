/*
 * Debug and error logging under one tag. logd checks the level first, while loge always logs.
 */
package com.appvestor.android.stats.logging

import android.util.Log

object StatsLogger {
    const val TAG = "AppvestorStats"

    /**
     * Android's own switch: `adb shell setprop log.tag.AppvestorStats DEBUG`.
     */
    fun isDebugEnabled(): Boolean = Log.isLoggable(TAG, Log.DEBUG)
}

/**
 * The message is built only when debug logging is on.
 */
inline fun logd(message: () -> String) {
    if (StatsLogger.isDebugEnabled()) Log.d(StatsLogger.TAG, message())
}

inline fun loge(e: Throwable, message: () -> String) {
    // There is no level check here: errors are logged at any level, and the message lambda always
    // runs.
    Log.e(StatsLogger.TAG, message(), e)
}
