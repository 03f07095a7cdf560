package ai.decoy.app.ui

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * The deep-link `Intent`s for every permission/role the core pipeline needs.
 * Each deep-links to the exact settings page (API-level-aware where the page
 * differs by version) with a fallback to app details.
 */
object PermissionIntents {

    /** "Notification access" — enable the ai.decoy.app notification listener. */
    fun notificationAccess(): Intent =
        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)

    /**
     * Full-screen-intent grant (API 34+). Below API 34 this falls back to
     * [appDetails].
     */
    fun fullScreenIntent(context: Context): Intent =
        if (Build.VERSION.SDK_INT >= 34) {
            // The API 34+ action carries this app's package URI so the page opens on this app's
            // own toggle. The action constant does not exist on older releases.
            Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                packageUri(context),
            )
        } else {
            // Below API 34 there is no dedicated page for this grant, so the generic per-app page
            // is the fallback.
            appDetails(context)
        }

    /** "Display over other apps". */
    fun overlay(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            packageUri(context),
        )

    /**
     * System "Set as your default caller ID & spam app" dialog — issues the
     * ROLE_CALL_SCREENING grant in one tap, no settings hunting.
     *
     * Returns null where the role can't be requested (no [RoleManager], or the
     * platform reports the role unavailable) — the caller must fall back to the
     * manual path then.
     */
    fun callScreeningRole(context: Context): Intent? {
        val roleManager = context.getSystemService(RoleManager::class.java) ?: return null
        // This returns null rather than an intent for a role the platform reports unavailable, so
        // callers take the manual path.
        if (!roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) return null
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
    }

    /** Per-app details page — the safe fallback that can reach any runtime permission. */
    fun appDetails(context: Context): Intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            packageUri(context),
        )

    /**
     * The package: scheme URI is how these settings actions target a single app.
     */
    private fun packageUri(context: Context): Uri =
        Uri.parse("package:${context.packageName}")
}
