package ai.decoy.app.ui

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

/**
 * The core pipeline's permission/role posture. Every signal that depends on the
 * API level has a version guard so it reads a defined answer on every release.
 */
data class PermissionState(
    val notificationAccess: Boolean,
    val postNotifications: Boolean,
    val fullScreenIntent: Boolean,
    val callScreening: Boolean,
    val contacts: Boolean,
    val overlay: Boolean,
) {
    /** True when the three core-pipeline permissions are all granted. */
    val coreReady: Boolean
        get() = notificationAccess && postNotifications && fullScreenIntent

    /**
     * Each read re-queries the platform. The result is a snapshot that goes stale once the user
     * changes a grant in settings, so read again after returning.
     */
    companion object {
        fun read(context: Context): PermissionState {
            // nm is read only on the API 34+ branch below; a missing NotificationManager reads as
            // not granted, like a missing RoleManager.
            val nm = context.getSystemService(NotificationManager::class.java)
            val roleManager = context.getSystemService(RoleManager::class.java)

            // Granted when this package is among the enabled notification
            // listener packages.
            val notificationAccess =
                context.packageName in
                    NotificationManagerCompat.getEnabledListenerPackages(context)

            // From API 33 this is a runtime permission. Earlier, only the app-level notification
            // toggle exists.
            val postNotifications =
                if (Build.VERSION.SDK_INT < 33) {
                    // Pre-runtime-permission platforms: the grant is the app
                    // notification toggle, which NotificationManagerCompat reflects.
                    NotificationManagerCompat.from(context).areNotificationsEnabled()
                } else {
                    granted(context, Manifest.permission.POST_NOTIFICATIONS)
                }

            // canUseFullScreenIntent is API 34+; below that, treat it as granted.
            val fullScreenIntent =
                if (Build.VERSION.SDK_INT >= 34) nm?.canUseFullScreenIntent() == true else true

            // A missing RoleManager reads as not held, matching callScreeningRole returning null
            // in that case.
            val callScreening = roleManager != null &&
                roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)

            // Contacts and overlay are reported but do not count toward coreReady.
            val contacts = granted(context, Manifest.permission.READ_CONTACTS)
            // Overlay is a special-access grant, so it is queried through Settings rather than
            // checkSelfPermission.
            val overlay = Settings.canDrawOverlays(context)

            return PermissionState(
                notificationAccess = notificationAccess,
                postNotifications = postNotifications,
                fullScreenIntent = fullScreenIntent,
                callScreening = callScreening,
                contacts = contacts,
                overlay = overlay,
            )
        }

        /**
         * Any result other than PERMISSION_GRANTED, including denied, reads as false.
         */
        private fun granted(context: Context, perm: String): Boolean =
            context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
    }
}
