/*
 * Marks whether the SDK start has finished; event tasks check it before uploading.
 */
package stats.sync

enum class SdkState { NOT_INITIALISED, INITIALISED }
