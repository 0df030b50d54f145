/*
 * Reports which of a fixed set of runtime permissions the app holds each time the process comes to
 * the foreground. Reporting happens at most once per UTC calendar day. The date of the last check
 * lives in preferences: an equal date ends the check early, and the date is written only after
 * every permission has been examined. A permission counts only if the app's manifest requests it
 * and it is currently granted. Each such permission's event is stored through StatsUtils on an IO
 * coroutine and passed to AppvestorStats.sendFirebaseEvent. A permission that stays granted is
 * therefore reported again on each new day.
 */
package app.tracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.InternalEventKey
import com.appvestor.android.stats.logging.logd
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PermissionTracker(private val context: Context) : DefaultLifecycleObserver {

    /**
     * Eight permissions, each mapped to the event key sent when it is declared and granted.
     */
    private val permissionEvents = mapOf(
        Manifest.permission.ACCESS_FINE_LOCATION to InternalEventKey.PERMISSION_LOCATION_GRANTED,
        Manifest.permission.CAMERA to InternalEventKey.PERMISSION_CAMERA_GRANTED,
        Manifest.permission.RECORD_AUDIO to InternalEventKey.PERMISSION_MICROPHONE_GRANTED,
        Manifest.permission.READ_CONTACTS to InternalEventKey.PERMISSION_CONTACTS_GRANTED,
        Manifest.permission.READ_PHONE_STATE to InternalEventKey.PERMISSION_PHONE_GRANTED,
        Manifest.permission.READ_EXTERNAL_STORAGE to InternalEventKey.PERMISSION_STORAGE_GRANTED,
        Manifest.permission.POST_NOTIFICATIONS to InternalEventKey.PERMISSION_NOTIFICATION_GRANTED,
        Manifest.permission.RECEIVE_SMS to InternalEventKey.PERMISSION_SMS_GRANTED
    )

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        checkPermissions(context)
    }

    private fun checkPermissions(context: Context) {
        val prefs = StatsUtils.prefs(context)

        // Formatted in UTC, so the once-per-day window turns over at UTC midnight rather than
        // local midnight.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        val todayDate = dateFormat.format(Date())

        val lastCheckDate = prefs.sharedPreferences.getString("permissions_last_check_date", null)
        // The stored value is null before the first check, which never equals today's date, so the
        // first resume always runs the check.
        if (lastCheckDate == todayDate) return

        for ((permission, event) in permissionEvents) {

            // The manifest check comes first because checkSelfPermission alone does not show
            // whether the app requests the permission. A null requestedPermissions array (no
            // permissions requested) or any exception from the lookup counts as undeclared.
            val isDeclared = try {
                val packageManager = context.packageManager
                val permissions = packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_PERMISSIONS
                ).requestedPermissions
                permissions?.contains(permission) == true
            } catch (e: Exception) {
                false
            }

            if (isDeclared &&
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            ) {

                val statsEvent = StatsUtils.makeEvent(event, null)

                CoroutineScope(Dispatchers.IO).launch {
                    StatsUtils.insertEvent(context, statsEvent)
                }

                AppvestorStats.sendFirebaseEvent(event.name)
            } else {
                // This branch runs both for undeclared permissions and for declared permissions
                // that are not granted.
                logd { "Permission $permission not declared in the manifest. Skipping it" }
            }
        }

        // The date is saved even when nothing was granted, so denied permissions are not checked
        // again until the next UTC day.
        prefs.setPermissionsLastCheckDate(todayDate)
    }
}
