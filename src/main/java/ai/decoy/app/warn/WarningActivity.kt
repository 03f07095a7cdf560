/*
 * Shows a blocked-attempt warning full screen, over the lock screen, with the display woken.
 * onCreate and onNewIntent both hand their Intent to load, which parses WarningData, stores it in
 * Compose state and cancels the matching notification. Because data is observed state, a later
 * Intent redraws WarningScreen without recreating the activity.
 */
package ai.decoy.app.warn

import ai.decoy.app.data.Prefs
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat

/**
 * A blocked attempt, as text the child can read.
 */
class WarningActivity : ComponentActivity() {

    private var data by mutableStateOf<WarningData?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enableEdgeToEdge()
        load(intent)

        val prefs = Prefs(this)
        setContent {
            data?.let { d ->
                key(d.notificationId) {
                    WarningScreen(
                        data = d,
                        parentName = prefs.parentName,
                        guardianName = prefs.guardianName.ifBlank { "family" },
                        hasGuardianPhone = !prefs.guardianPhone.isBlank(),
                        onCallGuardian = { dialGuardian(prefs.guardianPhone) },
                        onDismiss = { finish() },
                    )
                }
            }
        }
    }

    // A new blocked attempt replaces the one on screen.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        load(intent)
    }

    private fun load(intent: Intent) {
        val d = WarningData.read(intent)
        data = d
        // The warning is now on screen, so the notification with the same id is removed.
        NotificationManagerCompat.from(this).cancel(d.notificationId)
    }

    /** Opens the dialer; ACTION_DIAL needs no call permission. */
    private fun dialGuardian(phone: String) {
        if (phone.isBlank()) return
        // Uri.encode escapes characters such as spaces or '+' before the number goes into the tel:
        // URI.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(phone)}")))
    }

    companion object {
        /**
         * NEW_TASK lets a caller that is not an Activity, such as a service, start this screen;
         * CLEAR_TOP removes activities above an existing WarningActivity in its task.
         */
        fun intent(context: Context, data: WarningData): Intent =
            data.writeTo(Intent(context, WarningActivity::class.java))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
