/*
 * Turns a string-keyed map into an Android Bundle, with one typed put per entry.
 */
package app.currency

import android.os.Bundle

internal object BundleConverter {
    /**
     * Numbers, texts and flags keep their type; anything else goes in as its text.
     */
    fun toBundle(map: Map<String, Any?>): Bundle = Bundle().apply {
        for ((key, value) in map) {
            // Only Long, Int, Double and Boolean keep their type; a Float or a Short, for example,
            // is stored as its text.
            when (value) {
                is Long -> putLong(key, value)
                is Int -> putInt(key, value)
                is Double -> putDouble(key, value)
                is Boolean -> putBoolean(key, value)
                // A null value still leaves its key in the Bundle, as a null string.
                null -> putString(key, null)
                else -> putString(key, value.toString())
            }
        }
    }
}
