package ai.decoy.app.ui

import ai.decoy.app.ui.theme.DecoyColors
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

/**
 * The permission checklist: six independent capabilities, each shown with a plain-language
 * name, what it does for the user (never the permission's technical name), and a one-tap fix.
 *
 * Granting something is not a one-way trip — the state re-reads whenever the app returns to
 * the foreground, so this works equally well mid-onboarding and on a Settings re-check screen.
 */
@Composable
fun PermissionsPanel(compact: Boolean = false) {
    val context = LocalContext.current
    // Initialised from a real read so the list has correct colours from the very first frame.
    var state by remember { mutableStateOf(PermissionState.read(context)) }
    // The lambda is keyed on context so its identity stays stable across recompositions and is
    // rebuilt only when the context changes.
    val refresh = remember(context) { { state = PermissionState.read(context) } }

    // `ON_RESUME` fires on first composition too, so this doubles as the initial load. It fires
    // when *this* screen returns to the front — which is exactly the "user came back from a
    // system Settings screen" moment we need, since we never get a callback from those.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh() }

    val settingsLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is ignored because settings screens return nothing useful, so every
            // return from one triggers a fresh read of all six states instead.
            refresh()
        }
    val runtimePermLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { refresh() }

    // Every settings-screen fix goes through launchSafely, so a null intent or an unresolvable
    // activity shows a toast rather than crashing.
    fun openSettings(intent: Intent?) = launchSafely(context, intent, settingsLauncher::launch)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PermissionRow(
            title = "Read message alerts",
            description = "Lets Decoy see new texts & WhatsApp messages from strangers.",
            granted = state.notificationAccess,
            compact = compact,
            required = true,
            onFix = { openSettings(PermissionIntents.notificationAccess()) },
        )
        PermissionRow(
            title = "Show warnings",
            description = "So Decoy can put a warning on screen.",
            granted = state.postNotifications,
            compact = compact,
            required = true,
            onFix = {
                if (Build.VERSION.SDK_INT >= 33) {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that
                    // there is no dialog to show, so the fix opens the app's own details page.
                    runtimePermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    openSettings(PermissionIntents.appDetails(context))
                }
            },
        )
        PermissionRow(
            title = "Full-screen warnings",
            description = "Lets the warning fill the screen, even when locked.",
            granted = state.fullScreenIntent,
            compact = compact,
            required = true,
            onFix = { openSettings(PermissionIntents.fullScreenIntent(context)) },
        )
        // Call screening is marked not required, so when it is missing its dot is neutral rather
        // than the alert colour.
        PermissionRow(
            title = "Screen scam calls",
            description = "Silently blocks calls from known scam numbers.",
            granted = state.callScreening,
            compact = compact,
            required = false,
            onFix = { openSettings(PermissionIntents.callScreeningRole(context)) },
        )
        PermissionRow(
            title = "Contacts (optional)",
            description = "So messages from family & friends are never checked.",
            granted = state.contacts,
            compact = compact,
            required = false,
            onFix = { runtimePermLauncher.launch(Manifest.permission.READ_CONTACTS) },
        )
        PermissionRow(
            title = "Pop up over apps (optional)",
            description = "Shows the warning instantly while the phone is in use.",
            granted = state.overlay,
            compact = compact,
            required = false,
            onFix = { openSettings(PermissionIntents.overlay(context)) },
        )
    }
}

/**
 * Launch a settings [Intent] via [launcher], surfacing a toast instead of crashing when
 * something is missing — either [intent] itself (we already returned null) or the thing the
 * intent points at (a manufacturer implementation or a trimmed-down OS with no activity
 * registered for the action), which throws [ActivityNotFoundException] from `startActivity`.
 */
private fun launchSafely(context: Context, intent: Intent?, launcher: (Intent) -> Unit) {
    if (intent == null) {
        Toast.makeText(context, "Not available on this phone", Toast.LENGTH_LONG).show()
        return
    }
    try {
        // Only ActivityNotFoundException is caught here. Any other exception from the launch still
        // propagates.
        launcher(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "Couldn't open that setting on this phone", Toast.LENGTH_LONG)
            .show()
    }
}

@Composable
private fun PermissionRow(
    title: String,
    description: String,
    granted: Boolean,
    compact: Boolean,
    required: Boolean,
    onFix: () -> Unit,
) {
    // A missing *required* permission gets the alert colour; a missing optional one reads
    // neutral so optional extras don't look like something's wrong.
    val dot = when {
        // Granted is checked first, so a granted row is green whether it is required or optional.
        granted -> DecoyColors.Good
        required -> DecoyColors.Alert
        else -> DecoyColors.InkSoft.copy(alpha = 0.5f)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp, vertical = if (compact) 12.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A small dot shows the state at a glance; the "On" label or button beside it means
        // colour is never the only signal.
        Box(Modifier.size(14.dp).background(dot, CircleShape))
        Spacer(Modifier.width(14.dp))

        // Weight 1f gives the text all the width left after the dot and the trailing label or
        // button, so long text wraps instead of pushing the button off the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // Compact mode drops the description and trims vertical padding, leaving only the
            // title and the state.
            if (!compact) {
                Text(description, style = MaterialTheme.typography.bodyMedium, color = DecoyColors.InkSoft)
            }
        }
        Spacer(Modifier.width(10.dp))

        // A granted row shows only a label and has no action, so nothing here can turn a
        // capability back off.
        if (granted) {
            Text("On", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = DecoyColors.Good)
        } else {
            FilledTonalButton(onClick = onFix) { Text("Turn on") }
        }
    }
}
