package com.appvestor.android.stats.exceptions

/**
 * Thrown when the library cannot start, e.g. when apid or acid is missing.
 */
class InitException(message: String) : RuntimeException(message)
