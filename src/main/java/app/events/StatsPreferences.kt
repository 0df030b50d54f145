/*
 * Wraps a private SharedPreferences file that holds identifiers, timestamps and counters. clid is
 * created on first read as a prefixed random UUID and then saved. apid and acid come from the
 * stored value or, if there is none, from the app's manifest meta-data, which is then cached; both
 * throw InitException when neither source yields a nonblank value. The remaining members are
 * single-key setters, and sharedPreferences exposes the same file for reading them. Every write
 * goes through the androidx edit extension, which applies changes asynchronously by default.
 */
package app.events

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

import androidx.core.content.edit

import com.appvestor.android.stats.exceptions.InitException
import com.appvestor.android.stats.logging.loge

import java.lang.ref.WeakReference
import java.util.UUID

public class StatsPreferences(
  context: Context,
) {
  /**
   * Only the application context is kept, and only weakly, for the manifest lookups in apid and
   * acid. Once it has been collected, those lookups find nothing and the getter throws.
   */
  private val contextRef: WeakReference<Context> =
      WeakReference<Context>(context.getApplicationContext())

  private val prefs: SharedPreferences =
      context.getSharedPreferences("appvestor_stats_pref", Context.MODE_PRIVATE)

  public val sharedPreferences: SharedPreferences get() = prefs

  public var clid: String
    get() {
      // When no value is stored, the first read creates an id made of b1- followed by a random
      // UUID and saves it through the setter, so later reads return the same value.
      val result = prefs.getString("clid", null)
      if (result == null) {
        val uuid = "b1-${UUID.randomUUID()}"
        clid = uuid
        return uuid
      }
      return result
    }
    set(value) {
      prefs.edit { putString("clid", value) }
    }


  public val apid: String
    get() {
      // Any stored value skips the manifest lookup, including a blank one, which then throws on
      // every read.
      var result = prefs.getString("apid", null)
      if (result == null) {
        try {
          val context = contextRef.get()
          if (context != null) {
            val applicationInfo = context.packageManager
              ?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            if (applicationInfo != null) {
              // metaData is null when the manifest declares no meta-data. The resulting
              // NullPointerException is caught and logged like a missing package, leaving result
              // null.
              result = applicationInfo.metaData.getString("com.appvestor.android.apid")
            }
          }
        } catch (e: PackageManager.NameNotFoundException) {
          loge(e) { appIdErrorMessage(e) }
        } catch (e: NullPointerException) {
          loge(e) { appIdErrorMessage(e) }
        }

        // Writing null with putString removes the key, so a failed lookup is tried again on the
        // next read.
        prefs.edit { putString("apid", result) }
      }
      if (result.isNullOrBlank()) {
        throw InitException("Please add apid to manifest or call setApid()")
      } else {
        return result
      }
    }

  public val acid: String
    get() {
      // Same lookup, caching and failure rules as apid, under the acid key and its own meta-data
      // name.
      var result = prefs.getString("acid", null)
      if (result == null) {
        try {
          val context = contextRef.get()
          if (context != null) {
            val applicationInfo = context.packageManager
              ?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            if (applicationInfo != null) {
              result = applicationInfo.metaData.getString("com.appvestor.android.acid")
            }
          }
        } catch (e: PackageManager.NameNotFoundException) {
          loge(e) { accountIdErrorMessage(e) }
        } catch (e: NullPointerException) {
          loge(e) { accountIdErrorMessage(e) }
        }

        prefs.edit { putString("acid", result) }
      }
      if (result.isNullOrBlank()) {
        throw InitException("Please add acid to manifest or call setAcid()")
      } else {
        return result
      }
    }

  /**
   * A null argument removes the key, as it does in the other nullable String setters below.
   */
  public fun setInstallReferer(installReferer: String?) {
    prefs.edit {
      putString("install_referer", installReferer)
    }
  }

  public var cgid: String
    get() = prefs.getString("cgid", "") ?: ""
    set(value) {
      prefs.edit { putString("cgid", value) }
    }

  public fun setLatestDauTimestamp(timestamp: Long) {
    prefs.edit {
      putLong("latest_dau_timestamp", timestamp)
    }
  }

  public fun saveValue(key: String, value: Any) {
    // Hyphens become underscores, so "ad-count" is stored as "ad_count". Only Int, String, Long
    // and Boolean values are written; a value of any other type, such as a Double, is dropped
    // without error.
    val resultKey: String = key.replace("-", "_")
    when (value) {
      is Int -> prefs.edit { putInt(resultKey, value) }
      is String -> prefs.edit { putString(resultKey, value) }
      is Long -> prefs.edit { putLong(resultKey, value) }
      is Boolean -> prefs.edit { putBoolean(resultKey, value) }
    }
  }

  public fun setAdViewCount(count: Long) {
    prefs.edit {
      putLong("ad_view_count", count)
    }
  }

  public fun setAdClickCount(count: Long) {
    prefs.edit {
      putLong("ad_click_count", count)
    }
  }

  public fun setCustomRevenueOccurrences(count: Long) {
    prefs.edit {
      putLong("custom_revenue_occurences", count)
    }
  }

  public fun setAdvertisingId(advertisingId: String?) {
    prefs.edit {
      putString("advertising_id", advertisingId)
    }
  }

  public fun setLastAppSessionTimestamp(timestamp: Long) {
    prefs.edit {
      putLong("last_app_session_timestamp", timestamp)
    }
  }

  public fun setLastAppDauDate(lastAppDauDate: String?) {
    prefs.edit {
      putString("last_app_dau_date", lastAppDauDate)
    }
  }

  public fun setPermissionsLastCheckDate(permissionsLastCheckDate: String?) {
    prefs.edit {
      putString("permissions_last_check_date", permissionsLastCheckDate)
    }
  }

  public fun setLastAppSessionDuration(valueInSeconds: Long) {
    prefs.edit {
      putLong("last_app_session_duration", valueInSeconds)
    }
  }

  public fun setCdoClidReceived() {
    prefs.edit {
      putBoolean("is_cdo_clid_received", true)
    }
  }

  /**
   * Builds the log messages for apid and acid, falling back to a fixed text when the exception
   * carries no message.
   */
  private companion object {
    public fun appIdErrorMessage(e: PackageManager.NameNotFoundException): String = e.message ?:
        "appId get: NameNotFoundException"

    public fun appIdErrorMessage(e: NullPointerException): String = e.message ?:
        "appId get: NullPointerException"

    public fun accountIdErrorMessage(e: PackageManager.NameNotFoundException): String =
        e.message ?: "accountId get: NameNotFoundException"

    public fun accountIdErrorMessage(e: NullPointerException): String = e.message ?:
        "accountId get: NullPointerException"
  }
}
