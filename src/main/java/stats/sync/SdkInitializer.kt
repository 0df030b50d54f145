/*
 * Initialisation here only constructs a PermissionTracker for the given context and does not keep
 * the instance.
 */
package stats.sync

import android.content.Context
import app.tracking.PermissionTracker

suspend fun sdkInitializer(context: Context) {

    PermissionTracker(context)

}
