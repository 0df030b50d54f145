/*
 * The library's shared helpers. They hold one lazily opened prefs and Room database per
 * application context, create events, and run the event and subscription table operations over the
 * DAOs. They also extract purchase order ids, trigger uploads, encode the payload and read system
 * properties. prefs and database are synchronized and replace both stores when a different
 * application context shows up; openFor relies on being called under that lock. sendStatsRequest
 * sets the network client's guard flag before launching statsEventSender.
 */
package com.appvestor.android.stats

import android.content.Context
import android.util.Base64
import androidx.room.Room
import androidx.room.util.performBlocking
import app.events.StatsPreferences
import app.threads.StatsNetworkClient
import com.appvestor.android.stats.events.Event
import com.appvestor.android.stats.events.InternalEventKey
import com.appvestor.android.stats.events.SubEvent
import com.appvestor.android.stats.storage.StatsDatabase
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.UUID
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import stats.sync.SubscriptionRenewalSender
import stats.sync.statsEventSender

object StatsUtils {
    const val BILLING_SDK_VERSION = "2.0.2.319"

    /**
     * AES key shared with the stats server.
     */
    private val ENCRYPTION_KEY = "appvestor-stats!".toByteArray()

    /**
     * All three fields are written together, and only in openFor; appContext records which
     * application the other two belong to.
     */
    private var prefs: StatsPreferences? = null
    private var database: StatsDatabase? = null
    private var appContext: Context? = null

    /**
     * One prefs and one database for the application.
     */
    @Synchronized
    fun prefs(context: Context): StatsPreferences {
        // Runs under the object's lock, so two threads cannot both build stores for a new context.
        openFor(context)
        return prefs!!
    }

    @Synchronized
    private fun database(context: Context): StatsDatabase {
        openFor(context)
        return database!!
    }

    private fun openFor(context: Context) {
        val app = context.applicationContext
        // An identity check: the same application context reuses both stores, and any other one
        // replaces both.
        if (appContext === app) return
        appContext = app
        prefs = StatsPreferences(app)
        // build() does not open the file; Room opens it on the first DAO call.
        database = Room.databaseBuilder(app, StatsDatabase::class.java, "appvestor_stats.db").build()
    }

    /**
     * A new event: a fresh id, the time now, the cgid kept in the prefs, and the params as a JSON
     * object.
     */
    fun makeEvent(key: InternalEventKey, params: Map<String, Any?>?): Event = Event(
        key,
        UUID.randomUUID().toString(),
        System.currentTimeMillis(),
        prefs(AppvestorStats.applicationContext).cgid,
        params?.let { JSONObject(it).toString() },
    )

    /**
     * These are blocking database calls, so callers run them off the main thread, as the track
     * tasks do on IO.
     */
    fun insertEvent(context: Context, event: Event) = database(context).eventDao().insert(event)

    fun insertEvents(context: Context, events: List<Event>) =
        database(context).eventDao().insert(*events.toTypedArray())

    fun getEvents(context: Context): List<Event> = database(context).eventDao().getEvents(-1)

    /**
     * Deletes by event_id rather than by row id, so events from makeEvent, whose row id is still
     * 0, match as well.
     */
    fun deleteEvents(context: Context, events: List<Event>) =
        database(context).eventDao().deleteByEventIds(events.map { it.eventId })

    /**
     * Removes the stored events whose params hold this order id, e.g. in a purchase update.
     */
    fun deleteIapEvent(context: Context, orderId: String) {
        // One write transaction on a writable connection. The match is a substring search on the
        // stored text, not a JSON parse.
        performBlocking(database(context), false, true) { connection ->
            connection.prepare("DELETE FROM event WHERE instr(optional_params, ?) > 0").use {
                // The pattern is the orderId key followed by its quoted value; for example, order
                // id A1 becomes "orderId":"A1". It matches params written without a space after
                // the colon, which is how JSONObject.toString writes them.
                it.bindText(1, "\"orderId\":" + JSONObject.quote(orderId))
                it.step()
            }
        }
    }

    fun getSubEvent(context: Context, orderId: String): SubEvent? =
        database(context).subEventDao().get(orderId)

    fun insertSubEvent(context: Context, subEvent: SubEvent) =
        database(context).subEventDao().insert(subEvent)

    fun updateSubEvent(context: Context, orderId: String, renewCount: Int) =
        database(context).subEventDao().updateRenewCount(orderId, renewCount)

    fun deleteSubEvent(context: Context, orderId: String) =
        database(context).subEventDao().delete(orderId)

    /**
     * The records are Play Billing's purchase JSON, as JSONObject or text. Gives the order ids of
     * the purchases and of the subscriptions, null for a record without one.
     */
    fun extractCanceledPurchasesOrderIdSets(
        context: Context,
        purchases: List<Any?>,
        subscriptions: List<Any?>,
    ): Pair<Set<String?>, Set<String?>> {
        // A JSONObject is used as it is and a text is parsed; unparseable text or any other type
        // gives null. An empty or missing orderId also gives null.
        fun orderId(record: Any?): String? = when (record) {
            is JSONObject -> record
            is String -> runCatching { JSONObject(record) }.getOrNull()
            else -> null
        }?.optString("orderId")?.ifEmpty { null }
        // The sets drop duplicates, and every record without an order id collapses into a single
        // null; for example, [a, a, bad text] gives {a, null}.
        return purchases.map(::orderId).toSet() to subscriptions.map(::orderId).toSet()
    }

    /**
     * A renewal (renew count above 0) is reported as SubRenewed.
     */
    suspend fun sendSubEventToFirebase(renewCount: Int) {
        // A count of zero or below sends nothing.
        if (renewCount > 0) SubscriptionRenewalSender(null).send()
    }

    /**
     * Uploads the stored events on IO. Nothing starts while a request is under way or the network
     * client is disabled; the job is returned otherwise.
     */
    @Synchronized
    fun sendStatsRequest(context: Context): Job? {
        // The check and the flag set happen under the same lock, so two callers cannot both pass
        // the check.
        if (StatsNetworkClient.isSendingStats || !StatsNetworkClient.enabled) return null
        StatsNetworkClient.isSendingStats = true
        // A fresh scope is made each time, so the returned job is the only handle on this upload.
        return CoroutineScope(Dispatchers.IO).launch { statsEventSender(context) }
    }

    /**
     * AES/CBC with a random IV before the cipher text, then gzip, then Base64.
     */
    fun encryptAndCompress(text: String): String {
        // A new 16-byte IV is made on every call, so the same text encrypts differently each time.
        // After un-gzipping, the first 16 bytes are the IV.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(ENCRYPTION_KEY, "AES"), IvParameterSpec(iv))
        val bytes = ByteArrayOutputStream()
        // The IV and the cipher text are compressed together. use closes the gzip stream, which
        // writes its trailer, before the bytes are read.
        GZIPOutputStream(bytes).use { it.write(iv + cipher.doFinal(text.toByteArray())) }
        // NO_WRAP keeps the output on a single line with no line breaks.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Only the exact text true counts; an unset property reads as empty and gives false.
     */
    fun getSystemDebugProperty(name: String): Boolean = getSystemProperty(name) == "true"

    /**
     * An Android system property, empty when unset.
     */
    fun getSystemProperty(name: String): String = runCatching {
        // Reflection is used because SystemProperties is a hidden API. Any failure, including a
        // missing class off-device, gives the empty default.
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, name) as String
    }.getOrDefault("")
}
